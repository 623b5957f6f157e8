/*
 * Collects a coach's real name, ID card number, bank card number and profile, and validates them
 * when "下一步" is tapped. When every check passes, it hands the four values as extras to the image
 * step. The click listener reads the fields only at tap time, so it works even though the fields
 * are looked up after the listeners are registered.
 */
package com.welranex.changyou.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.welranex.changyou.activity.BaseActivity;
import com.welranex.changyou.utils.T;
import com.welranex.changyousports.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CoachIdentifyActivity extends BaseActivity {
	//真名输入框
	private EditText mReallyNameEdit;
	//身份证输入框
	private EditText mCardNumberEdit;
	//银行卡号输入框
	private EditText mBankNumberEdit;
	//个人简介输入框
	private EditText mUserDescEdit;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// The layout must be set before the findViewById calls below can find the inputs.
		setContentLayout(R.layout.activity_coach_identify);
		getLeftLayout().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CoachIdentifyActivity.this.finish();
			}
		});
		setTitle("教练认证");
		showRightView("下一步");
		getRightLayout().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//"真实姓名","身份证号码","银行卡号","个人简介"
				String reallyName = mReallyNameEdit.getText().toString().trim();
				String cardNumber = mCardNumberEdit.getText().toString().trim();
				String bankNumber= mBankNumberEdit.getText().toString().trim();
				String userDesc = mUserDescEdit.getText().toString().trim();
				/*********************验证数据准确性*****************/
				if("".equals(reallyName)){
					T.showShort(CoachIdentifyActivity.this, "必须填写真实姓名");
				}else if(!idCardValidate(cardNumber)){
					T.showShort(CoachIdentifyActivity.this, "必须填写正确的身份证号码");
				}else if("".equals(bankNumber)){
					T.showShort(CoachIdentifyActivity.this, "必须填写银行卡号");
				}else if("".equals(userDesc)){
					T.showShort(CoachIdentifyActivity.this, "必须填写个人简介");
				}else{
					// These extra keys must match what the image step reads.
					Intent intent = new Intent(CoachIdentifyActivity.this, CoachIdentifyImgActivtiy.class);
					intent.putExtra("really_name", reallyName);
					intent.putExtra("card_number", cardNumber);
					intent.putExtra("bank_number", bankNumber);
					intent.putExtra("user_desc", userDesc);
					startActivity(intent);
				}
				
			}
		});
		// Looked up after the listeners are set, which works because the fields are only
		// dereferenced inside onClick.
		mReallyNameEdit = (EditText) findViewById(R.id.tv_identify_name);
		mCardNumberEdit= (EditText) findViewById(R.id.et_id_card);
		mBankNumberEdit = (EditText) findViewById(R.id.et_bank_card);
		mUserDescEdit= (EditText) findViewById(R.id.et_personal_profile);
	}
	
	/*********************验证操作************************/
	// 身份证号码验证
	private boolean idCardValidate(String idStr){
		boolean flage = false;
		String tempIdStr = "";
		// Only lengths 15 and 18 are accepted; for 18, the first 17 characters must be digits and
		// the last is not checked, so a final X passes. For 15, "19" is inserted after the sixth
		// character, for example "123456789012345" becomes "12345619789012345". No date or
		// checksum test is made.
		if(idStr.length() == 15 || idStr.length() == 18){
			if(idStr.length() == 18){
				 tempIdStr = idStr.substring(0, 17);
			}else if(idStr.length() == 15){
				tempIdStr = idStr.substring(0, 6) + "19" + idStr.substring(6,15);
			}
			if(isNumeric(tempIdStr)){
				flage = true;
			}
		}
		return flage;
	}
	/**
	 * 字符串是否是数字
	 * @param str 字符串
	 * */
	private static boolean isNumeric(String str){
	   // matches() requires the whole string to be ASCII digits.
	   Pattern pattern = Pattern.compile("[0-9]*");
	   Matcher isNum = pattern.matcher(str);
	   return isNum.matches();
	}
}
