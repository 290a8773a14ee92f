// Stand-in for Lollipin (com.github.omadahealth.lollipin), written from the app's calls.
// The PIN screen: asks for the passcode and finishes only when it matches the stored one.
package com.github.omadahealth.lollipin.lib.managers;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The PIN screen here is a single number field built in code, not Lollipin's own layout with its
 * keypad and row of PIN dots; it checks the code once the field holds getPinLength() digits.
 */
public abstract class AppLockActivity extends AppCompatActivity {
    protected LockManager<?> mLockManager;
    protected int mType = AppLock.UNLOCK_PIN;
    protected int mAttempts = 1;
    protected TextView mStepTextView;
    protected EditText mPinEditText;

    public abstract void showForgotDialog();

    public abstract void onPinFailure(int attempts);

    public abstract void onPinSuccess(int attempts);

    public int getPinLength() { return 4; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLockManager = LockManager.getInstance();
        if (getIntent() != null) mType = getIntent().getIntExtra(AppLock.EXTRA_TYPE, AppLock.UNLOCK_PIN);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(pad, pad, pad, pad);
        mStepTextView = new TextView(this);
        mStepTextView.setText("Enter your PIN");
        mStepTextView.setGravity(Gravity.CENTER);
        mPinEditText = new EditText(this);
        mPinEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        mPinEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getPinLength())});
        mPinEditText.setGravity(Gravity.CENTER);
        mPinEditText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { if (s.length() == getPinLength()) checkPin(s.toString()); }
        });
        root.addView(mStepTextView);
        root.addView(mPinEditText);
        AppLock appLock = mLockManager.getAppLock();
        if (appLock != null && appLock.shouldShowForgot()) {
            Button forgot = new Button(this);
            forgot.setText("Forgot PIN?");
            forgot.setOnClickListener(v -> showForgotDialog());
            root.addView(forgot);
        }
        setContentView(root);
    }

    /**
     * Every lock type is checked against the stored passcode here, so this stub never sets a
     * passcode, unlike Lollipin, where enabling or changing the lock asks for a new PIN twice and
     * saves it.
     */
    protected void checkPin(String pin) {
        AppLock appLock = mLockManager.getAppLock();
        if (appLock != null && appLock.checkPasscode(pin)) {
            appLock.setLastActiveMillis();
            setResult(RESULT_OK);
            onPinSuccess(mAttempts);
            finish();
        } else {
            onPinFailure(mAttempts++);
            mStepTextView.setText("Wrong PIN, try again");
            mPinEditText.setText("");
        }
    }

    @Override
    public void onBackPressed() {
        if (mType == AppLock.UNLOCK_PIN) moveTaskToBack(true);
        else super.onBackPressed();
    }
}
