// Stand-in for the Facebook SDK's sign-in activity: the real one hands over to the Facebook app or
// a web dialog on Facebook's servers, which the Robolectric host lacks. This is a tiny form: the
// user types the profile (id, email, first/middle/last name); OK finishes with RESULT_OK and the
// profile in the result Intent's extras, Cancel (or Back) with RESULT_CANCELED. A result Intent is
// always set, never null. Started for REQUEST_CODE by LoginManager.logInWithReadPermissions.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The SDK's activity hosts a sign-in dialog that reaches Facebook. This one only asks the user to
 * type a profile and returns it in its own result extras, with no password or server check.
 */
public class FacebookActivity extends Activity {
    /** Request code LoginManager starts this activity with. */
    public static final int REQUEST_CODE = 0xface;

    /** Request extra: the read permissions asked for (ArrayList of String). */
    public static final String EXTRA_PERMISSIONS = "com.facebook.FacebookActivity.PERMISSIONS";
    /** Result extras: the signed-in profile. */
    public static final String EXTRA_USER_ID = "com.facebook.FacebookActivity.USER_ID";
    public static final String EXTRA_EMAIL = "com.facebook.FacebookActivity.EMAIL";
    public static final String EXTRA_FIRST_NAME = "com.facebook.FacebookActivity.FIRST_NAME";
    public static final String EXTRA_MIDDLE_NAME = "com.facebook.FacebookActivity.MIDDLE_NAME";
    public static final String EXTRA_LAST_NAME = "com.facebook.FacebookActivity.LAST_NAME";
    /** Result extra: if present, sign-in failed with this message (whatever the result code). */
    public static final String EXTRA_ERROR_MESSAGE = "com.facebook.FacebookActivity.ERROR_MESSAGE";

    /** View ids of the form. */
    public static final int ID_USER_ID = 0x0fb00001;
    public static final int ID_EMAIL = 0x0fb00002;
    public static final int ID_FIRST_NAME = 0x0fb00003;
    public static final int ID_MIDDLE_NAME = 0x0fb00004;
    public static final int ID_LAST_NAME = 0x0fb00005;
    public static final int ID_OK = 0x0fb00006;
    public static final int ID_CANCEL = 0x0fb00007;

    private EditText userId;
    private EditText email;
    private EditText firstName;
    private EditText middleName;
    private EditText lastName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Log in with Facebook");

        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        form.setPadding(padding, padding, padding, padding);

        ArrayList<String> permissions = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
        if (permissions != null && !permissions.isEmpty()) {
            TextView asked = new TextView(this);
            asked.setText("The app asks for: " + TextUtils.join(", ", permissions));
            form.addView(asked);
        }

        userId = field(form, ID_USER_ID, "Facebook id", InputType.TYPE_CLASS_NUMBER);
        email = field(form, ID_EMAIL, "Email",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        firstName = field(form, ID_FIRST_NAME, "First name", InputType.TYPE_CLASS_TEXT);
        middleName = field(form, ID_MIDDLE_NAME, "Middle name", InputType.TYPE_CLASS_TEXT);
        lastName = field(form, ID_LAST_NAME, "Last name", InputType.TYPE_CLASS_TEXT);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancel = new Button(this);
        cancel.setId(ID_CANCEL);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelSignIn();
            }
        });
        Button ok = new Button(this);
        ok.setId(ID_OK);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra(EXTRA_USER_ID, text(userId));
                result.putExtra(EXTRA_EMAIL, text(email));
                result.putExtra(EXTRA_FIRST_NAME, text(firstName));
                result.putExtra(EXTRA_MIDDLE_NAME, text(middleName));
                result.putExtra(EXTRA_LAST_NAME, text(lastName));
                setResult(RESULT_OK, result);
                finish();
            }
        });
        buttons.addView(cancel);
        buttons.addView(ok);
        form.addView(buttons);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        setContentView(scroll);
    }

    @Override
    public void onBackPressed() {
        cancelSignIn();
    }

    private void cancelSignIn() {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    private EditText field(LinearLayout form, int id, String hint, int inputType) {
        EditText editText = new EditText(this);
        editText.setId(id);
        editText.setHint(hint);
        editText.setInputType(inputType);
        editText.setSingleLine(true);
        form.addView(editText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return editText;
    }

    private static String text(EditText editText) {
        return editText.getText().toString().trim();
    }
}
