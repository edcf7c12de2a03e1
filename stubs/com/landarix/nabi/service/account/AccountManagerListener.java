// Stand-in for the tablet's parent-account SDK: told of account events.
package com.landarix.nabi.service.account;

import com.landarix.nabi.model.Child;
import com.landarix.nabi.model.Keys;
import com.landarix.nabi.model.ParentAccount;
import com.landarix.nabi.service.account.response.AddChildResponse;
import com.landarix.nabi.service.account.response.DeleteChildResponse;
import com.landarix.nabi.service.account.response.ForgotPasswordResponse;
import com.landarix.nabi.service.account.response.GetChildrenListResponse;
import com.landarix.nabi.service.account.response.ParentAccountUpdateResponse;
import com.landarix.nabi.service.account.response.UpdateChildResponse;

public interface AccountManagerListener {
	void onSessionExpired();
	void onUserLoggedIn(Keys keys);
	void onUserLoggedOut();
	void onParentAccountUpdated(ParentAccount parentAccount);
	void onVerifyTokenUpdated(String token);
	void onUserManagerAPIVersionUpdate(String version);
	void onParentAccountUpdateResponse(ParentAccountUpdateResponse response);
	void onAddChildResponse(AddChildResponse response);
	void onChildHasBeenAdded(Child child);
	void onUpdateChildResponse(UpdateChildResponse response);
	void onChildHasBeenUpdated(Child child);
	void onDeleteChildResponse(DeleteChildResponse response);
	void onChildHasBeenDeleted(String childId);
	void onGetChildrenListResponse(GetChildrenListResponse response);
	void onForgotPasswordResponse(ForgotPasswordResponse response);
	void onInternalError(Throwable error);
}
