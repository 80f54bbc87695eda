/*
 * Serializable holder for common response fields that BaseEntity.parseJson fills with Gson; the
 * same type is handed to EidSubscriber.onError in the certification fragment.
 */
package com.veltefen.eft.entity;

import java.io.Serializable;

public class BaseInfoEntity implements Serializable {

    private String errorMsg;

    /**
     * Field names double as the JSON keys, since Gson maps by field name and no annotation renames
     * them. A key absent from the JSON leaves its field at the default value.
     */
    private String result;
    private String result_desc;

    private String id_status;
    private String eid_grade;
    private String live_time;
    private int pin_err_cnt; //信息错误次数
    /**
     * Starts at -1 instead of 0, so a response without this key can be told apart from one
     * reporting zero remaining. Gson keeps this value because the class has a no-argument
     * constructor, which runs the initializer.
     */
    private int pin_remain_cnt = -1; //信息剩余次数
    private String biz_seqid;
    private String seqid;
    private int pin_total_cnt;

    public String getResult_desc() {
        return result_desc;
    }

    public void setResult_desc(String result_desc) {
        this.result_desc = result_desc;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getId_status() {
        return id_status;
    }

    public void setId_status(String id_status) {
        this.id_status = id_status;
    }

    public String getEid_grade() {
        return eid_grade;
    }

    public void setEid_grade(String eid_grade) {
        this.eid_grade = eid_grade;
    }

    public int getPin_err_cnt() {
        return pin_err_cnt;
    }

    public void setPin_err_cnt(int pin_err_cnt) {
        this.pin_err_cnt = pin_err_cnt;
    }

    public int getPin_remain_cnt() {
        return pin_remain_cnt;
    }

    public void setPin_remain_cnt(int pin_remain_cnt) {
        this.pin_remain_cnt = pin_remain_cnt;
    }

    public String getBiz_seqid() {
        return biz_seqid;
    }

    public void setBiz_seqid(String biz_seqid) {
        this.biz_seqid = biz_seqid;
    }

    public String getSeqid() {
        return seqid;
    }

    public void setSeqid(String seqid) {
        this.seqid = seqid;
    }

    public String getLive_time() {
        return live_time;
    }

    public void setLive_time(String live_time) {
        this.live_time = live_time;
    }

    public int getPin_total_cnt() {
        return pin_total_cnt;
    }

    public void setPin_total_cnt(int pin_total_cnt) {
        this.pin_total_cnt = pin_total_cnt;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

}
