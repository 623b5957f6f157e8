/*
 * Input modes that setPasswordType can switch a password view between.
 */
package com.welranex.changyou.ui.view.paypassword;

public enum PasswordType {
	NUMBER,
	TEXT,
	TEXTVISIBLE,
	TEXTWEB


}
