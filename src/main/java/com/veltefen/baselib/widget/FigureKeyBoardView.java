/*
 * An on-screen numeric keypad built as a RelativeLayout, whose ten digit keys get their labels
 * from CommonUtils.random when the view is constructed. Each key tap arrives through an RxView
 * click stream and goes to one shared handler. The handler filters the key by the current style
 * (normal, money, no-point or password) and inserts it into an attached EditText at the cursor or,
 * with no EditText, into an internal StringBuffer. Every insert, delete and confirm reports the
 * current text to InputCompleteListener. moveEnter and moveExit slide the pad in and out and, when
 * an EditText is attached, lift the host content view so the field stays above the pad. For that
 * lift, callers must set contentView and viewGroup before the pad is shown.
 */
package com.veltefen.baselib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.veltefen.baselib.R;
import com.veltefen.baselib.utils.ActivityUtil;
import com.veltefen.baselib.utils.CommonUtils;
import com.veltefen.baselib.utils.KeyboardUtil;
import com.jakewharton.rxbinding.view.RxView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.functions.Action1;

public class FigureKeyBoardView extends RelativeLayout {
    /**
     * Key-input styles picked by setKeyBoardStyle; PASSWORD_TYPE is the default, which hides the
     * confirm row and blanks the point key.
     */
    private static final int NORMAL_TYPE = 1;
    private static final int MONEY_TYPE = 2;
    private static final int NOPOINT_TYPE = 3;
    private static final int PASSWORD_TYPE = 4;
    /**
     * The layout is inflated with attachToRoot true, so this holds the root, which is this view
     * itself; onMeasure and onSizeChanged therefore read this view's own measured height.
     */
    private View keyBoardView;
    private LinearLayout keyboard_layout;
    private Button one, two, three, four, five, six, seven, eight, nine, zero, point;
    private LinearLayout cancelbtn, deleteBtn;
    private ImageView cencelBtnImg, deleteBtnImg;
    private Button ensurebtn;

    private EditText numberEditView;
    /**
     * Set in onSizeChanged and zero until the first size change; it includes any virtual-key
     * height added in onMeasure, and moveEnter uses it as the height the pad covers.
     */
    private int keyboardHeight;
    /**
     * Its height is the bottom edge that moveEnter measures the edit field against; it must be set
     * before moveEnter runs with a field attached.
     */
    private ViewGroup viewGroup;
    /**
     * Gap between the field's bottom and viewGroup's bottom; a negative value means the field lies
     * below that edge.
     */
    private int editMarginBottom = 0;
    /**
     * How far contentView is currently lifted; moveExit reverses by this amount and then resets it
     * to 0.
     */
    private float contentMoveHeight = 0;
    /**
     * Set while walking the field's ancestors; because each ScrollView found overwrites it, it
     * ends on the outermost one below android.R.id.content.
     */
    private ScrollView parentScrollView;
    private View contentView;
    /**
     * contentView's top before the lift, used to lay it out again after both the enter and exit
     * animations.
     */
    private int contentViewTop = 0;
    private int style = PASSWORD_TYPE;
    /**
     * Snapshot of the current text; it is refreshed from the field when one is attached, and
     * otherwise it is the typed text.
     */
    private String lastStr = "";
    private int defStyle;
    private LinearLayout submitLayout;
    private int editViewHeight;


    private Context context;
    /**
     * Holds typed text only when no EditText is attached.
     */
    private StringBuffer sb = new StringBuffer();

    public FigureKeyBoardView(Context context) {
        this(context, null);
    }

    public FigureKeyBoardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The ContextThemeWrapper makes the given style's attributes visible both to inflation and to
     * obtainStyledAttributes in setViewVisible.
     */
    public FigureKeyBoardView(Context context, int style) {
        this(new ContextThemeWrapper(context, style), null);
        this.defStyle = style;
    }

    public FigureKeyBoardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // Runs during construction, so every key and button field is bound before any setter can
        // be called.
        initView();
    }

    /**
     * Attaches the field, suppresses the system input method for it, hides the pad if it is
     * showing, and reopens the pad whenever the field is tapped.
     */
    public void setNumberShow(EditText amountEditView) {
        this.numberEditView = amountEditView;
        KeyboardUtil.hideSoftInputMethod(ActivityUtil.getActivity(amountEditView).getWindow(), amountEditView);
        setEditTextFocus(false);
        setEditTextListener();
    }

    /**
     * Like setNumberShow but opens the pad at once and adds no tap listener to the field.
     */
    public void setNumberShow2(EditText amountEditView) {
        this.numberEditView = amountEditView;
        KeyboardUtil.hideSoftInputMethod(ActivityUtil.getActivity(amountEditView).getWindow(), amountEditView);
        setEditTextFocus(true);
    }

    private void initView() {
        keyBoardView = LayoutInflater.from(context).inflate(R.layout.soft_keyboard_figure, this, true);
        keyboard_layout = keyBoardView.findViewById(R.id.keyboard_layout);
        one = keyBoardView.findViewById(R.id.one);
        two = keyBoardView.findViewById(R.id.two);
        three = keyBoardView.findViewById(R.id.three);
        four = keyBoardView.findViewById(R.id.four);
        five = keyBoardView.findViewById(R.id.five);
        six = keyBoardView.findViewById(R.id.six);
        seven = keyBoardView.findViewById(R.id.seven);
        eight = keyBoardView.findViewById(R.id.eight);
        nine = keyBoardView.findViewById(R.id.nine);
        zero = keyBoardView.findViewById(R.id.zero);
        point = keyBoardView.findViewById(R.id.point);
        cancelbtn = keyBoardView.findViewById(R.id.cancelbtn);
        cencelBtnImg = keyBoardView.findViewById(R.id.cencelBtnImg);
        deleteBtn = keyBoardView.findViewById(R.id.deleteBtn);
        deleteBtnImg = keyBoardView.findViewById(R.id.deleteBtnImg);
        ensurebtn = keyBoardView.findViewById(R.id.ensurebtn);
        submitLayout = keyBoardView.findViewById(R.id.submitLayout);
        setNumberClick(one);
        setNumberClick(two);
        setNumberClick(three);
        setNumberClick(four);
        setNumberClick(five);
        setNumberClick(six);
        setNumberClick(seven);
        setNumberClick(eight);
        setNumberClick(nine);
        setNumberClick(zero);
        // The point key shares the digit handler; in NOPOINT and PASSWORD styles its label is
        // empty, so a tap inserts an empty string yet still notifies the listener.
        setNumberClick(point);
        // Element 9 goes to the zero key; handlers read the button's text at tap time, so the
        // inserted character follows the label and not the field name.
        Integer[] nums = CommonUtils.random(10, 10, true);
        one.setText(String.valueOf(nums[0]));
        two.setText(String.valueOf(nums[1]));
        three.setText(String.valueOf(nums[2]));
        four.setText(String.valueOf(nums[3]));
        five.setText(String.valueOf(nums[4]));
        six.setText(String.valueOf(nums[5]));
        seven.setText(String.valueOf(nums[6]));
        eight.setText(String.valueOf(nums[7]));
        nine.setText(String.valueOf(nums[8]));
        zero.setText(String.valueOf(nums[9]));
        bindClickView();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is the pad's own measured height plus the virtual-key height when that is
        // nonzero, e.g. 600 plus 120 gives 720; width comes straight from the spec.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = keyBoardView.getMeasuredHeight();
        if (CommonUtils.getVirtuakeyHight(getContext()) != 0) {
            height = keyBoardView.getMeasuredHeight() + CommonUtils.getVirtuakeyHight(getContext());
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        keyboardHeight = keyBoardView.getMeasuredHeight();
    }

    /**
     * onComplete receives the current text with 1 after an insert or confirm and -1 after a
     * delete.
     */
    public interface InputCompleteListener {
        public void onComplete(String str, int isnumber);
    }

    private void setEditTextListener() {
        if (numberEditView != null) {
            numberEditView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setEditTextFocus(true);
                }
            });
        }
    }

    /**
     * Every key click goes through here, and the label is read when the click happens, not when
     * the key is bound.
     */
    private void setNumberClick(final Button num) {
        RxView.clicks(num).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                String n = num.getText().toString();
                if (numberEditView != null) {
                    lastStr = numberEditView.getText().toString();
                }
                // A second decimal point is dropped in every style.
                if (lastStr.contains(".")) {
                    if (n.equals(".")) {
                        return;
                    }
                }
                // An unrecognised style reaches default and inserts nothing, so all keys become
                // inert.
                switch (style) {
                    case NORMAL_TYPE:
                        if (lastStr.length() == 0) {
                            // A leading point becomes "0.", so tapping "." on empty text yields
                            // "0.".
                            if (n.equals(".")) {
                                n = "0.";
                            }
                            editViewAddText(n);
                        } else if (lastStr.length() > 0) {
                            // A dot key never reaches here when the text already has a dot, so
                            // both branches insert digits alike; only the else branch can see a
                            // dot key.
                            if (lastStr.indexOf(".") > 0) {
                                if (!n.equals(".")) {
                                    editViewAddText(n);
                                }
                            } else {
                                // without an edit field the key is appended at the end
                                int index = numberEditView != null ? numberEditView.getSelectionStart() : lastStr.length();
                                if (index == 0 && n.equals(".")) {
                                    n = "0.";
                                }
                                editViewAddText(n);
                            }
                        }
                        break;
                    case MONEY_TYPE:
                        // Money rules: no leading zero, no leading point at the cursor's start,
                        // and at most two decimals; for example, "12.3" plus "4" gives "12.34",
                        // while "12.34" plus "5" is ignored.
                        if (lastStr.length() == 0) {
                            if (n.equals(".")) {
                                n = "0.";
                            }
                            editViewAddText(n);
                        } else if (lastStr.length() > 0) {
                            int index = numberEditView != null ? numberEditView.getSelectionStart() : lastStr.length();
                            int dotIndex = lastStr.indexOf(".");
                            if (index == 0) {
                                // At cursor 0 both "." and "0" are refused, so "12" cannot become
                                // "012".
                                if (!n.equals(".") && !n.equals("0")) {
                                    editViewAddText(n);
                                }
                            } else if (index == lastStr.length()) {
                                if (!lastStr.contains(".") && !n.equals(".")) {
                                    // Text starting with "0" and no point accepts no further
                                    // digits at the end, so "0" cannot grow to "05", though "."
                                    // can still follow.
                                    if (!lastStr.startsWith("0")) {
                                        editViewAddText(n);
                                    }
                                } else if (lastStr.contains(".") && !n.equals(".")) {
                                    String subStr = lastStr.substring(dotIndex);
                                    // The substring includes the dot, so a length above 2 means
                                    // two decimals are already present; the cursor is at the end
                                    // here, so the inner check never passes and the digit is
                                    // dropped.
                                    if (subStr.length() > 2) {
                                        if (index == dotIndex) {
                                            editViewAddText(n);
                                        }
                                    } else {
                                        editViewAddText(n);
                                    }
                                } else {
                                    // Reached only by a dot key on text with no dot, e.g. "12"
                                    // becomes "12.".
                                    editViewAddText(n);
                                }
                            } else {
                                if (lastStr.contains(".")) {
                                    // Digits before the dot are always allowed; at or after it the
                                    // two-decimal cap applies, with index equal to dotIndex
                                    // meaning the cursor sits just before the dot, in the whole
                                    // part.
                                    if (index < dotIndex) {
                                        editViewAddText(n);
                                    } else {
                                        String subStr = lastStr.substring(dotIndex);
                                        if (subStr.length() > 2) {
                                            if (index == dotIndex) {
                                                editViewAddText(n);
                                            }
                                        } else {
                                            editViewAddText(n);
                                        }
                                    }
                                } else {
                                    // With no dot, a middle insert is free, so "123" with the
                                    // cursor at 1 and "." gives "1.23".
                                    editViewAddText(n);
                                }
                            }
                        }
                        break;
                    case NOPOINT_TYPE:
                        editViewAddText(n);
                        break;
                    case PASSWORD_TYPE:
                        editViewAddText(n);
                        break;
                    default:
                        break;
                }
            }
        });

    }

    /**
     * Inserts at the field's selection start, or appends to sb when no field is attached, and then
     * refreshes lastStr from whichever one was written.
     */
    private void editViewAddText(String str) {
        if (numberEditView != null) {
            int index = numberEditView.getSelectionStart();
            Editable editable = numberEditView.getText();
            editable.insert(index, str);
            lastStr = numberEditView.getText().toString();
        } else {
            sb.append(str);
            lastStr = sb.toString();
        }
        if (inputListener != null) {
            inputListener.onComplete(lastStr, 1);
        }
    }

    private void bindClickView() {
        RxView.clicks(cancelbtn).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                // In password style the cancel key is shown as a delete key by setViewVisible and
                // acts as one; otherwise it closes the pad.
                if (style == PASSWORD_TYPE) {
                    deleteStr();
                } else {
                    setEditTextFocus(false);
                }
            }
        });
        RxView.clicks(deleteBtn).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                deleteStr();
            }
        });
        // throttleFirst lets only the first tap in each second through, so a double tap does not
        // run manageNum twice.
        RxView.clicks(ensurebtn).throttleFirst(1, TimeUnit.SECONDS).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                manageNum();
                setEditTextFocus(false);
            }
        });
    }

    /**
     * Normalises the text by style on confirm, writes it back with the cursor at the end, and
     * reports it with flag 1.
     */
    private void manageNum() {
        if (numberEditView != null) {
            lastStr = numberEditView.getText().toString();
        }
        switch (style) {
            case NORMAL_TYPE:
                if (lastStr.startsWith(".")) {
                    // A leading point gets a zero, e.g. ".5" becomes "0.5".
                    lastStr = "0" + lastStr;
                }
                break;
            case MONEY_TYPE:
                if (lastStr.startsWith(".")) {
                    lastStr = "0" + lastStr;
                }
                if (lastStr.indexOf(".") != -1) {
                    String decimalPart = lastStr.substring(lastStr.indexOf("."));
                    // Cuts to two decimals, e.g. "3.14159" has decimal part ".14159" of length 6,
                    // so it keeps the substring up to index 1+3, giving "3.14".
                    if (decimalPart.length() > 3) {
                        lastStr = lastStr.substring(0, lastStr.indexOf(".") + 3);
                    }
                }
                break;
            case NOPOINT_TYPE:
                // Drops the fraction only when the dot is not first, so "12.5" becomes "12" but
                // ".5" is kept.
                if (lastStr.indexOf(".") > 0) {
                    lastStr = lastStr.substring(0, lastStr.indexOf("."));
                }
                break;
        }

        if (numberEditView != null) {
            numberEditView.setText(lastStr);
            numberEditView.setSelection(lastStr.length());
        }
        if (inputListener != null) {
            inputListener.onComplete(lastStr, 1);
        }
    }

    /**
     * Removes the character before the cursor, or the last character when no field is attached;
     * the listener is told with -1 even when nothing was removed.
     */
    private void deleteStr() {
        if (numberEditView != null) {
            int index = numberEditView.getSelectionStart();
            if (index != 0) {
                Editable editable = numberEditView.getText();
                editable.delete(index - 1, index);
            }
            lastStr = numberEditView.getText().toString();
        } else {
            if (lastStr.length() > 0) {
                // sb is rebuilt from lastStr before trimming, so it matches any value given
                // through setLastStr.
                sb.delete(0, sb.length());
                sb.append(lastStr);
                sb.deleteCharAt(lastStr.length() - 1);
                lastStr = sb.toString();
            }
        }
        if (inputListener != null) {
            inputListener.onComplete(lastStr, -1);
        }
    }

    /**
     * Runs only while the pad is GONE, so repeated calls while it is shown do nothing.
     */
    public void moveEnter() {
        if (getVisibility() == View.GONE) {
            Animation enterAnim = AnimationUtils.loadAnimation(context, R.anim.foot_move_enter);
            startAnimation(enterAnim);
            enterAnim.setFillAfter(true);
            setVisibility(View.VISIBLE);
            enterAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (numberEditView != null) {
                        contentViewTop = contentView.getTop();
                        contentView.clearAnimation();
                        int inputLocation[] = new int[2];
                        numberEditView.getLocationOnScreen(inputLocation);
                        View parentRoot;
                        editViewHeight = numberEditView.getMeasuredHeight();
                        // Compares the field's screen position against viewGroup's height, e.g.
                        // height 1800, field top 1500 and field height 100 give a margin of 200,
                        // and with keyboardHeight 700 the content is lifted by 500.
                        editMarginBottom = viewGroup.getHeight() - inputLocation[1] - editViewHeight;
                        // A margin larger than the pad means no lift, and contentMoveHeight keeps
                        // its prior value, 0 after a moveExit.
                        if (editMarginBottom <= keyboardHeight) {
                            // The field lies below the visible edge: the outermost enclosing
                            // ScrollView is scrolled by the overflow and the content is lifted by
                            // the whole pad height.
                            if (editMarginBottom < 0) {
                                parentRoot = (View) numberEditView.getParent();
                                // The loop stops only at the view whose id is
                                // android.R.id.content.
                                while (true) {
                                    if (parentRoot.getId() == android.R.id.content) {
                                        break;
                                    }
                                    if (parentRoot instanceof ScrollView) {
                                        parentScrollView = (ScrollView) parentRoot;
                                    }
                                    parentRoot = (View) parentRoot.getParent();
                                }
                                if (parentScrollView != null) {
                                    parentScrollView.scrollBy(0, -editMarginBottom);
                                }
                                contentMoveHeight = keyboardHeight;
                            } else {
                                contentMoveHeight = keyboardHeight - editMarginBottom;
                            }
                            TranslateAnimation contentViewAnim = new TranslateAnimation(0, 0, 0, -contentMoveHeight);
                            contentViewAnim.setDuration(400);
                            contentViewAnim.setFillAfter(true);
                            contentView.startAnimation(contentViewAnim);
                            contentViewAnim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // A TranslateAnimation moves only the drawing, so the view is
                                    // laid out again at the shifted top so that touches match;
                                    // e.g. top 0 and lift 500 give a top of -500.
                                    contentView.clearAnimation();
                                    int l = 0;
                                    int t = (int) -contentMoveHeight + contentViewTop;
                                    int r = contentView.getMeasuredWidth();
                                    int b = contentView.getHeight() + contentViewTop;
                                    contentView.layout(l, t, r, b);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                        }
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    /**
     * Runs only while the pad is VISIBLE; it ends by setting GONE, which re-arms moveEnter.
     */
    public void moveExit() {
        if (getVisibility() == View.VISIBLE) {
            Animation exitAnim = AnimationUtils.loadAnimation(context, R.anim.foot_move_exit);
            startAnimation(exitAnim);
            exitAnim.setFillAfter(true);
            exitAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (contentMoveHeight > 0) {
                        contentView.clearAnimation();
                        TranslateAnimation contentViewExitAnim = new TranslateAnimation(0, 0, 0, contentMoveHeight);
                        contentViewExitAnim.setDuration(400);
                        contentViewExitAnim.setFillAfter(true);
                        contentView.startAnimation(contentViewExitAnim);

                        contentViewExitAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                contentView.clearAnimation();
                                // The content goes back to the top recorded in moveEnter.
                                contentView.layout(0, contentViewTop, contentView.getMeasuredWidth(), contentView.getMeasuredHeight() + contentViewTop);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        // Reset at animation start is harmless, because the end callback lays out
                        // from contentViewTop and not from contentMoveHeight.
                        contentMoveHeight = 0;
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setVisibility(View.GONE);
                    clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    /**
     * Expects one of the four style constants; the point label and the confirm-row visibility
     * follow it at once.
     */
    public void setKeyBoardStyle(int style) {
        this.style = style;
        setPointViewStatus(style);
        setViewVisible(style);
    }

    public void setPointViewStatus(int style) {
        switch (style) {
            case NORMAL_TYPE:
                point.setText(".");
                break;
            case MONEY_TYPE:
                point.setText(".");
                break;
            case NOPOINT_TYPE:
                point.setText("");
                break;
            case PASSWORD_TYPE:
                point.setText("");
                break;
            default:
                point.setText(".");
                break;
        }

    }

    private void setViewVisible(int style) {
        if (style == PASSWORD_TYPE) {
            submitLayout.setVisibility(View.GONE);
            cencelBtnImg.setImageResource(R.drawable.btn_delete2);
        } else {
            submitLayout.setVisibility(View.VISIBLE);
            // Resolves the theme's keyboard_cancel_style to a style resource, then reads that
            // style's android:src as the cancel icon.
            TypedArray a = getContext().obtainStyledAttributes(new int[]{R.attr.keyboard_cancel_style});
            int cancelSource = a.getResourceId(0, 0);
            a.recycle();
            a = getContext().obtainStyledAttributes(cancelSource, new int[]{android.R.attr.src});
            cencelBtnImg.setImageResource(a.getResourceId(0, 0));
            a.recycle();
        }
    }

    /**
     * Clears only the internal buffer and snapshot; an attached field's text is left as it is.
     */
    public void clearStr() {
        sb.delete(0, sb.length());
        lastStr = "";
    }

    public View getKeyBoardView() {
        return keyBoardView;
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
    }

    public void setViewGroup(ViewGroup viewGroup) {
        this.viewGroup = viewGroup;
    }

    private int strLength = 0;

    public void setStrLength(int strLength) {
        this.strLength = strLength;
    }

    private InputCompleteListener inputListener;

    public void setInputListener(InputCompleteListener inputListener) {
        this.inputListener = inputListener;
    }

    /**
     * Showing makes the field focusable and focused before the pad slides in; hiding only clears
     * focusable, and with no field it just shows or hides the pad.
     */
    public void setEditTextFocus(boolean isFocus) {
        if (numberEditView != null) {
            if (isFocus) {
                numberEditView.setFocusable(isFocus);
                numberEditView.setFocusableInTouchMode(isFocus);
                numberEditView.requestFocus();
                moveEnter();
            } else {
                numberEditView.setFocusable(isFocus);
                moveExit();
            }
        } else {
            if (isFocus) {
                moveEnter();
            } else {
                moveExit();
            }
        }
    }


    /**
     * Always reports edit mode, so any code that checks isInEditMode treats this view as being in
     * the layout editor.
     */
    @Override
    public boolean isInEditMode() {
        return true;
    }

    public void setCencelBtnImg(int res) {
        cencelBtnImg.setImageResource(res);
    }

    public void setEnsurebtnBg(int res) {
        ensurebtn.setBackgroundResource(res);
    }

    public void setDeleteBtnImg(int res) {
        deleteBtnImg.setImageResource(res);
    }

    public void setKeyBoardViewBg(int res) {
        keyboard_layout.setBackgroundResource(res);
    }

    /**
     * Applies to the eleven key buttons and the cancel key, but not to the delete key or the
     * confirm button.
     */
    public void setNumBtnBg(int res) {
        List<Button> btns = new ArrayList<>();
        btns.add(one);
        btns.add(two);
        btns.add(three);
        btns.add(four);
        btns.add(five);
        btns.add(six);
        btns.add(seven);
        btns.add(eight);
        btns.add(nine);
        btns.add(zero);
        btns.add(point);
        for (Button btn : btns) {
            btn.setBackgroundResource(res);
        }
        cancelbtn.setBackgroundResource(res);
    }

    /**
     * Replaces the snapshot that deleteStr trims when no field is attached.
     */
    public void setLastStr(String str) {
        this.lastStr = str;
    }

}
