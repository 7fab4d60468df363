package com.syvalin.mxlock;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Shown after a new PIN or pattern is saved: offers to e-mail the saved code to the user as a
 * reminder. Send hands a mailto: message to the mail app; skip sends nothing. Either button
 * dismisses the dialog.
 */
public class EmailDialog extends TeemoDialog {
	private EditText mAddress;

	public EmailDialog(Context context) {
		super(context, R.layout.email_dialog);
		setTitle(R.string.email_dialog_title);
		setMessage(R.string.email_dialog_message);
		mAddress = (EditText) findViewById(R.id.email_dialog_address);

		setOnClickPositiveButton(new View.OnClickListener() {
			public void onClick(View v) {
				sendMail();
				// The dialog closes after Send whether or not a mail app was found.
				dismiss();
			}
		});
		setOnClickNegativeButton(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * The code is the one TeemoSecuritySetting has just stored; the body wording follows the
	 * stored security type (pattern or PIN). The address may be empty, to be filled in the mail app.
	 */
	private void sendMail() {
		Context context = getContext();
		String code = MxLockManager.getCustomSecurityStringValue(context);
		// Any status other than pattern gets the PIN wording.
		int bodyId = (MxLockManager.getCustomSecurityStatus(context) == MxLockManager.CUSTOM_SECURITY_PATTERN)
				? R.string.email_dialog_body_pattern : R.string.email_dialog_body_pin;
		String subject = context.getString(R.string.email_dialog_subject, context.getString(R.string.app_name));
		String body = context.getString(bodyId, code);
		String address = mAddress.getText().toString().trim();

		// The address is encoded with its @ kept, so mail apps still read it as an address.
		// Subject and body are encoded fully, so spaces or an & in them cannot split the query.
		Uri uri = Uri.parse("mailto:" + Uri.encode(address, "@")
				+ "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body));
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		// The same text also goes into extras for mail apps that read those instead of the mailto
		// query.
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.email_dialog_no_mail_app, Toast.LENGTH_SHORT).show();
		}
	}
}
