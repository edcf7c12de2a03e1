/*
 * Lets a logged-in parent change their password. onCreate sizes the title, the three password
 * fields and the button from the screen height. The button's handler checks the inputs in order
 * before sending a ChangePasswordRequest with the logged-in parent's email, and shows the result
 * in an alert.
 */
package com.evtetec.istorytime.activity;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.api.ApiListener;
import com.evtetec.istorytime.api.ChangePasswordRequest;
import com.evtetec.istorytime.api.response.ServerResponse;
import com.evtetec.istorytime.database.model.Parent;
import com.evtetec.istorytime.service.UserManager;
import com.evtetec.istorytime.ui.UIUtils;

public class ChangePasswordActivity extends BigZebraActivity {
	
	EditText currentPassView;
	EditText newPassView;
	EditText confirmPassView;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.changepassword);
        
        TextView title = (TextView)findViewById(R.id.change_password_title);
		title.setTypeface(UIUtils.getMainFont());
		
		// Button height keeps the ratio 115 to 1136 of the screen height, and text is a third of
		// that. A 1136-pixel screen gives a 115-pixel button and 38-pixel text, since 115 / 3 is
		// truncated.
		int buttonHeight = (int) (displayMetrics.heightPixels * 115.0 / 1136.0);
		int fontSize = buttonHeight / 3;
		
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		
		currentPassView = (EditText)findViewById(R.id.current_password);
		currentPassView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		newPassView = (EditText)findViewById(R.id.new_password);
		newPassView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		confirmPassView = (EditText)findViewById(R.id.confirm_password);
		confirmPassView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		
		currentPassView.setTypeface(UIUtils.getMainFont());
		confirmPassView.setTypeface(UIUtils.getMainFont());
		newPassView.setTypeface(UIUtils.getMainFont());
		
		final ImageButton button = (ImageButton)this.findViewById(R.id.change_password_button);
		UIUtils.scaleImageButtonByHeight(button, buttonHeight);
		button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The logged-in parent is read at tap time rather than in onCreate, so the check
				// reflects the state at the moment of the tap.
				Parent parent = UserManager.getUserManager().getLoggedInParent();
				if (parent == null) {
					UIUtils.showSafeAlert(ChangePasswordActivity.this, R.string.api_error_dialog_title, R.string.change_pass_not_logged_in, true);
				} else {
					String currentPass = currentPassView.getText().toString();
					String newPass = newPassView.getText().toString();
					String confirmPass = confirmPassView.getText().toString();
					// Checks run in order: all three fields must be non-empty, then the new and
					// confirm entries must match exactly, and only then is the request sent.
					if((currentPass == null) || (currentPass.length() == 0) ||
						(newPass == null) || (newPass.length() == 0) ||
						(confirmPass == null) || (confirmPass.length() == 0)) {
						UIUtils.showSafeAlert(ChangePasswordActivity.this, R.string.form_more_info_title, R.string.form_more_info_message, false);
					}
					else if(!newPass.equals(confirmPass)) {
						UIUtils.showSafeAlert(ChangePasswordActivity.this, R.string.api_error_dialog_title, R.string.password_match_fail, false);
					}
					else {
						// The email comes from the logged-in parent rather than from a form field,
						// and the request carries both the current and the new password.
						ChangePasswordRequest changePass = new ChangePasswordRequest(ChangePasswordActivity.this, parent.getEmail(), currentPass, newPass);
						
						changePass.executeAsync(new ApiListener() {
							
							@Override
							public void onSuccess(ServerResponse success) {
								UIUtils.showSafeAlert(ChangePasswordActivity.this, R.string.alert_success, R.string.password_changed_success, true);
							}
							
							@Override
							public void onFailure(ServerResponse failure) {
								// The server's own failure message is shown instead of a fixed
								// string.
								UIUtils.showSafeAlert(ChangePasswordActivity.this, R.string.api_error_dialog_title, failure.getMessage(), false);
							}
						});
					}
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
}
