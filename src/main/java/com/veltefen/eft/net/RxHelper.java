package com.veltefen.eft.net;

import android.app.Dialog;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

/**
 * Requests run on an I/O thread and their results come back on the main thread.
 */
public class RxHelper {

    public static <T> Observable.Transformer<T, T> io_main() {
        return new Observable.Transformer<T, T>() {
            @Override
            public Observable<T> call(Observable<T> observable) {
                return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            }
        };
    }

    /**
     * Shows the loading dialog when subscribed (on the subscribing thread) and dismisses it when the
     * request ends, with an error too.
     */
    public static <T> Observable.Transformer<T, T> io_main(final Dialog dialog) {
        return new Observable.Transformer<T, T>() {
            @Override
            public Observable<T> call(Observable<T> observable) {
                return observable.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(new Action0() {
                            @Override
                            public void call() {
                                dialog.show();
                            }
                        })
                        .doOnTerminate(new Action0() {
                            @Override
                            public void call() {
                                dialog.dismiss();
                            }
                        });
            }
        };
    }
}
