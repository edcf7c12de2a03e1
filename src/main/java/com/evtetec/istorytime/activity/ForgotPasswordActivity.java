/*
 * Sends a password-reset request for an entered email address. onCreate sizes the email field,
 * info text and continue button from the screen height. The continue handler validates the email
 * through UserManager and then runs a ForgotPasswordRequest. Its success dialog leaves the screen
 * on OK, while its failure dialog keeps the screen open.
 */
package com.evtetec.istorytime.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.api.ApiListener;
import com.evtetec.istorytime.api.ForgotPasswordRequest;
import com.evtetec.istorytime.api.response.ServerResponse;
import com.evtetec.istorytime.service.UserManager;
import com.evtetec.istorytime.ui.UIUtils;

public class ForgotPasswordActivity extends BigZebraActivity {

	public static final String TAG = "EvtetecForgotPasswordActivity";
	private EditText emailEdit;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.forgotpassword);
        
        // Sizing matches the change-password form: a 1136-pixel screen gives a 115-pixel button
        // and 38-pixel text.
        int buttonHeight = (int) (displayMetrics.heightPixels * 115.0 / 1136.0);
		int fontSize = buttonHeight / 3;
        Typeface textFont = UIUtils.getMainFont();
        Typeface editFont = UIUtils.getMainFont();
        
        emailEdit = (EditText)findViewById(R.id.emailEdit);
        emailEdit.setTypeface(editFont);
        emailEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        // The keyboard's action key shows Done, as this is the only field on the screen.
        emailEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        
        TextView text = (TextView)findViewById(R.id.forgotPassInfo);
        // The info text is two thirds of the field size, so 38 * 2 / 3 gives 25 pixels on a
        // 1136-pixel screen.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 2 / 3);
        text.setTypeface(textFont);
        
        ImageButton continueButton = (ImageButton)this.findViewById(R.id.continueButton);
        UIUtils.scaleImageButtonByHeight(continueButton, buttonHeight);
        
        continueButton.setOnClickListener(new OnClickListener() {
            @Override
              public void onClick(View view) {
            	
            	String email = emailEdit.getText().toString();
            	
            	// Only the email is passed for validation, with null for the other values; when
            	// validateForm returns false, nothing is sent.
            	if(UserManager.getUserManager().validateForm(ForgotPasswordActivity.this,null,email,null)) { 
            		ForgotPasswordRequest request = new ForgotPasswordRequest(ForgotPasswordActivity.this, email);
	        		request.executeAsync(new ApiListener() {
						
						@Override
						public void onSuccess(ServerResponse success) {
							AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPasswordActivity.this);
		    	        	builder.setTitle(getString(R.string.forgot_password_sent_title));
		    	        	builder.setMessage(getString(R.string.forgot_password_sent_message));
		    	        	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    					
		    					@Override
		    					public void onClick(DialogInterface dialog, int which) {
		    						// After the confirmation is dismissed, the activity goes back
		    						// and leaves the reset screen.
		    						dialog.cancel();
		    						onBackPressed();
		    					}
		    	        	});
		    	        	
		    	        	builder.show();
						}
						
						@Override
						public void onFailure(ServerResponse failure) {
							AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPasswordActivity.this);
		    	        	builder.setTitle(getString(R.string.api_error_dialog_title));
		    	        	// Falls back to the generic error text when there is no response or
		    	        	// the response carries no message.
		    	        	builder.setMessage(failure != null && failure.getMessage() != null ? failure.getMessage() : getString(R.string.generic_unknown_error));
		    	        	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    					
		    					@Override
		    					public void onClick(DialogInterface dialog, int which) {
		    						// Only closes the dialog, so the user stays here to correct
		    						// the address and try again.
		    						dialog.cancel();
		    					}
		    	        	});
		    	        	
		    	        	builder.show();
						}
					});
            	}
              }
          });
	}	
}
