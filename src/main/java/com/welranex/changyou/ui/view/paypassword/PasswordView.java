/*
 * Package-private contract for a password entry view: set, read and clear the text, control
 * visibility and input type, and report changes to a listener.
 */
package com.welranex.changyou.ui.view.paypassword;

interface PasswordView {

	public void setPassword(String pass);

	public String getPassWord();

	public void clearPassword();

	public void setPasswordVisibility(boolean visible);

	public void togglePasswordVisibility();

	public void setPasswordType(PasswordType type);

	public void setOnPasswordChangedListener(
			GridPasswordView.OnPasswordChangedListener onPasswordChangedListener);
}
