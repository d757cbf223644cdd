/*
 * Runs the first screen: once layout is measured, a spinning logo slides across. Then the app
 * either goes straight to MainActivity for a user with a token, or shows a two-step phone sign-in.
 * In step one, a full number is built from the country field and the phone field, confirmed in a
 * dialog and sent to ApiFacade.getCode. In step two, the typed code is sent with the stored phone
 * to checkAuth, and the returned token is saved. GetCountryZipCode turns a country ISO into the
 * dialing prefix shown in the country field and, through updatePhoneMask, also resets the phone
 * field's length limit and mask. Which step is showing is tracked only by the visibility of
 * containerCode, which both the send button and the back button read.
 */
package com.belretia.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.belretia.android.MainActivity;
import com.belretia.android.R;
import com.belretia.android.models.User;
import com.belretia.android.network.ApiFacade;
import com.countrypicker.CountryPicker;
import com.countrypicker.CountryPickerListener;
import com.google.gson.JsonObject;
import com.pc.maskedtext.MaskedWatcher;

public class LauncherActivity extends AppCompatActivity {
    private ProgressBar progressBar;
    private ImageView imgWhell;
    /**
     * Mask watcher on the phone field, replaced each time the country prefix changes.
     */
    private MaskedWatcher phoneWatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        init();
    }

    private void init(){
        // The user object captured here is the one the animation end handler checks for a saved
        // token and phone; the GetCountryZipCode(null) call that follows picks the SIM country and
        // also resets the phone mask.
        final User user = User.getUser();
        // set default country
        ((EditText)findViewById(R.id.txtPhoneCode)).setText(GetCountryZipCode(null));


        // Sign-in controls stay hidden until the intro slide finishes and no token is found.
        findViewById(R.id.btnContainer).setVisibility(View.GONE);
        findViewById(R.id.logoContainerBottom).setVisibility(View.VISIBLE);
        // The action bar is hidden when there is one; a NullPointerException from a theme without
        // one is swallowed.
        try{
            getSupportActionBar().hide();
        }catch (NullPointerException ex){

        }

        progressBar = (ProgressBar) findViewById(R.id.progress_bar1);
        imgWhell = (ImageView) findViewById(R.id.imgLogo);
        imgWhell.setVisibility(View.GONE);

        // get animation
        final AnimationSet animationSet = new AnimationSet(true);
        final View mainLayout = findViewById(R.id.container);
        ViewTreeObserver vto = mainLayout.getViewTreeObserver();
        // Measured sizes are zero before the first layout pass, so the animation is built here,
        // where the container's width is known, and the listener removes itself so this runs once.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Ensure you call it only once :
                mainLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);


                // Here you can get the size :)
                int width = mainLayout.getMeasuredWidth();
                int height = mainLayout.getMeasuredHeight();

                // create animation
                final Animation anim = new TranslateAnimation(-(int)((float)width / 2 * 1.5), width, 0.0f, 0.0f);
                // The slide runs 2500 ms, from one and a half half-widths left of the origin to
                // one full width right; for a width of 1080 it goes from -810 to 1080 pixels.
                anim.setDuration(5000 / 2);
                // The spin turns 358 degrees about the image centre every 1000 ms and repeats
                // without end; the set's shared linear interpolator keeps the speed even.
                RotateAnimation r = new RotateAnimation(0.0f, 360f - 2, Animation.RELATIVE_TO_SELF,
                        0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                r.setInterpolator(new LinearInterpolator());
                r.setRepeatCount(-1);
                r.setDuration(5000/5);
                animationSet.addAnimation(r);

                animationSet.setInterpolator(new LinearInterpolator());
                animationSet.addAnimation(anim);

                // Both start together; the rotation never ends by itself, so the slide's end
                // listener below drives the next step.
                imgWhell.startAnimation(animationSet);

                progressBar.setVisibility(View.VISIBLE);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // When the slide ends, the progress bar is hidden and the logo is removed
                        // from its parent; then the token decides where to go.
                        progressBar.setVisibility(View.GONE);
                        ((ViewGroup) imgWhell.getParent()).removeView(imgWhell);

                        // get token
                        String savedToken = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("PREF_TOKEN", null);
                        // A token kept in default shared preferences overrides the one on the
                        // user; the code and phone placeholders are set after save(), so that call
                        // does not write them.
                        if (savedToken != null && !savedToken.isEmpty()) {
                            user.setToken(savedToken);
                            user.save();
                            user.setCode("0000");
                            user.setPhone("Undefined phone");
                        }
                        // Any token counts as signed in: MainActivity opens with CLEAR_TOP and
                        // this screen finishes.
                        if (user.getToken() != null) {
                            Intent intent = new Intent(LauncherActivity.this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        } else {
                            findViewById(R.id.btnContainer).setVisibility(View.VISIBLE);
                            findViewById(R.id.logoContainerBottom).setVisibility(View.VISIBLE);
                            // A stored phone means a code was already requested, so the code step
                            // is shown and the number is split back into two fields: the first two
                            // characters go to the country field, so +71234567890 becomes +7 and
                            // 1234567890.
                            if (user.getPhone() != null) {
                                findViewById(R.id.containerCode).setVisibility(View.VISIBLE);
                                findViewById(R.id.phoneContainer).setVisibility(View.GONE);
                                ((EditText) findViewById(R.id.txtPhone)).setText(user.getPhone().substring(2));
                                ((EditText) findViewById(R.id.txtPhoneCode)).setText(user.getPhone().substring(0,2));
                                ((Button) findViewById(R.id.btnSendCode)).setText(R.string.check_code);
                            }
                        }

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });


            }
        });


        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {

            }
        }, 0);

        // One button serves both steps; the visibility of containerCode tells which step a tap
        // belongs to.
        findViewById(R.id.btnSendCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // check code
                if (findViewById(R.id.containerCode).getVisibility() == View.VISIBLE) {
                    final EditText smsCode = (EditText)findViewById(R.id.smsCode);
                    // Seven characters is the length of the mask string "# # # #" set on this
                    // field below; a shorter entry shakes the field and sends nothing.
                    if(smsCode.getText().length()<7) {
                        Animation shakeAnim = AnimationUtils.loadAnimation(LauncherActivity.this, R.anim.shake);
                        smsCode.startAnimation(shakeAnim);
                        return;
                    }
                    // Separators are stripped so only digits reach checkAuth.
                    String code = smsCode.getText().toString().replaceAll("[^\\d]", "");
                    // The phone comes from the stored user, which getCode's success handler set.
                    ApiFacade.getInstance().checkAuth(User.getUser().getPhone(), code, new ApiFacade.APIListener() {
                        @Override
                        public void onResult(JsonObject object) {
                            // A null body is treated as a failure with an exception, so it shows
                            // the error dialog rather than the shake.
                            if (object == null) {
                                onError(new Exception(), null);
                                return;
                            }
                            // The response must carry a token field; the token is saved on the
                            // user before MainActivity opens.
                            String token = object.get("token").getAsString();
                            User.getUser().setToken(token);
                            User.getUser().save();

                            Intent intent = new Intent(LauncherActivity.this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }

                        @Override
                        public void onError(Exception e, JsonObject object) {
                            // With an exception, the dialog reports a failed request; without one,
                            // the code was rejected, so the field shakes and is cleared for
                            // another try.
                            if (e != null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(LauncherActivity.this);
                                builder.setPositiveButton(R.string.msg_ok, null);
                                builder.setTitle(R.string.msg_error_title);
                                builder.setMessage(R.string.msg_error_try);
                                builder.create().show();
                            } else {
                                Animation shakeAnim = AnimationUtils.loadAnimation(LauncherActivity.this, R.anim.shake);
                                smsCode.startAnimation(shakeAnim);
                                smsCode.setText(null);
                            }
                        }
                    });
                } else {

                    final EditText txtPhone = (EditText) findViewById(R.id.txtPhone);

                    // Only the digits of the country field are kept: "RU +7" becomes "+7", and
                    // with a phone of "(123) 456-78" the full number is "+712345678".
                    final String txtCode = "+" + ((EditText) findViewById(R.id.txtPhoneCode)).getText().toString().replaceAll("[^\\d]", "");
                    final String phone = txtCode + txtPhone.getText().toString().replaceAll("[^\\d]", "");
                    // show confirmation dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(LauncherActivity.this);
                    builder.setTitle(R.string.msg_phone_check);
                    builder.setMessage(getString(R.string.msg_phone_check_msg) + "\n" + phone);
                    // On confirm, the code request is issued and the screen switches to the code
                    // step at once, without waiting for the answer.
                    builder.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // send request
                            ApiFacade.getInstance().getCode(phone, new ApiFacade.APIListener() {
                                @Override
                                public void onResult(JsonObject object) {
                                    // The phone is stored only on success; checkAuth and the
                                    // relaunch path in the animation handler both read it.
                                    User.getUser().setPhone(phone);
                                    User.getUser().save();
                                }

                                @Override
                                public void onError(Exception e, JsonObject object) {
                                    // show error
                                    AlertDialog.Builder builder = new AlertDialog.Builder(LauncherActivity.this);
                                    builder.setPositiveButton(R.string.msg_ok, null);
                                    builder.setTitle(R.string.msg_error_title);
                                    builder.setMessage(R.string.msg_error_try);
                                    builder.create().show();


                                    // On failure the screen goes back to the phone step.
                                    findViewById(R.id.phoneContainer).setVisibility(View.VISIBLE);
                                    findViewById(R.id.containerCode).setVisibility(View.GONE);
                                    findViewById(R.id.txtPhone).requestFocus();
                                }
                            });

                            findViewById(R.id.phoneContainer).setVisibility(View.GONE);
                            findViewById(R.id.containerCode).setVisibility(View.VISIBLE);

                            // Focus is moved to the code field, then cleared from whichever view
                            // holds it.
                            findViewById(R.id.smsCode).requestFocus();
                            if (getCurrentFocus() != null)
                                getCurrentFocus().clearFocus();

                            ((Button) findViewById(R.id.btnSendCode)).setText(R.string.check_code);
                        }
                    });
                    // Edit only closes the dialog and leaves the phone step as it was.
                    builder.setNegativeButton(R.string.msg_edit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                    builder.show();
                }
            }
        });
        // Four digit slots separated by spaces; the watcher accepts only numbers.
        MaskedWatcher codeWatcher = new MaskedWatcher((EditText) findViewById(R.id.smsCode), "# # # #");
        codeWatcher.setAcceptOnlyNumbers(true);


        // Tapping the country field opens a picker; the chosen ISO code becomes the prefix text,
        // which also resets the phone mask, and focus moves to the phone field.
        findViewById(R.id.txtPhoneCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final CountryPicker picker = CountryPicker.newInstance(getString(R.string.select_country));
                picker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
                picker.setListener(new CountryPickerListener() {
                    @Override
                    public void onSelectCountry(String name, String code) {
                        ((EditText) findViewById(R.id.txtPhoneCode)).setText(GetCountryZipCode(code));
                        picker.dismiss();
                        ((EditText)findViewById(R.id.txtPhone)).requestFocus();
                    }
                });
            }
        });
    }

    /**
     * Sizes the phone field so that prefix and number together fit in 15 digits: a prefix "7"
     * leaves 14 digits and "375" leaves 12. It clears the field, caps its length, shows one # per
     * digit as a hint, keeps the limit in the tag, and swaps in a new mask watcher after detaching
     * the old one.
     */
    private void updatePhoneMask(String code){
        int codeLength = code.length();
        int phoneLength = 15 - codeLength;
        String phoneMask = "";
        for(int i=0; i< phoneLength; i++)
            phoneMask +="#";
        final EditText etPhone = ((EditText) findViewById(R.id.txtPhone));
        etPhone.setText("");
        etPhone.setFilters(new InputFilter[] {new InputFilter.LengthFilter(phoneLength)});
        etPhone.setHint(phoneMask);
        etPhone.setTag(phoneLength);

        if(phoneWatcher == null)
            phoneWatcher = new MaskedWatcher((EditText) findViewById(R.id.txtPhone), phoneMask);
        else {
            etPhone.removeTextChangedListener(phoneWatcher);
            phoneWatcher = new MaskedWatcher((EditText) findViewById(R.id.txtPhone), phoneMask);
        }
        phoneWatcher.setAcceptOnlyNumbers(true);


    }



    /**
     * Finds the dialing code for an ISO country by scanning the CountryCodes array; each entry is
     * split on commas, with the code first and the ISO second. A null argument means the SIM's
     * country ISO in upper case. Returns "ISO +code", or "ISO +" when no entry matches, and as a
     * side effect resets the phone field through updatePhoneMask.
     */
    public String GetCountryZipCode(String CountryID) {
        String CountryZipCode = "";
        if(CountryID==null) {
            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            CountryID = manager.getSimCountryIso().toUpperCase();
        }
        String[] rl = this.getResources().getStringArray(R.array.CountryCodes);
        for (int i = 0; i < rl.length; i++) {
            String[] g = rl[i].split(",");
            if (g[1].trim().equals(CountryID.trim())) {
                CountryZipCode = g[0];
                break;
            }
        }
        String s = "";
        if(CountryZipCode !=null)
            s = CountryID + " +" + CountryZipCode;
        else
            s = CountryID + " +7";
        updatePhoneMask(CountryZipCode);
        return s;
    }

    /**
     * Back on the code step returns to the phone step with the default country and an empty
     * number, and clears the stored phone so the next launch starts at step one; only on the phone
     * step does back leave the screen.
     */
    @Override
    public void onBackPressed() {
        // Reset view
        if (findViewById(R.id.containerCode).getVisibility() == View.VISIBLE) {
            findViewById(R.id.containerCode).setVisibility(View.GONE);
            findViewById(R.id.phoneContainer).setVisibility(View.VISIBLE);
            String defCountry = GetCountryZipCode(null);
            ((EditText) findViewById(R.id.txtPhoneCode)).setText(defCountry);
            ((EditText) findViewById(R.id.txtPhone)).setText("");
            User.getUser().setPhone(null);
            User.getUser().save();
        }
        // Close app
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
