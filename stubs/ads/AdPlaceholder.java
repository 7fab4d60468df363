/*
 * Shared by the ad SDK stand-ins (stubs/com/fsn/cauly and stubs/com/google/android/gms/ads): the grey "AD"
 * placeholder they draw where an ad would be, and the full-screen placeholder their interstitial ads show.
 */
package ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdPlaceholder
{
	/** Fills the view grey and writes "AD" in its middle, in text of the given size. */
	public static void draw(View view, Canvas canvas, float textSize)
	{
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.LTGRAY);
		canvas.drawRect(0, 0, view.getWidth(), view.getHeight(), paint);
		paint.setColor(Color.DKGRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(textSize);
		canvas.drawText("AD", view.getWidth() / 2f, (view.getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
	}

	/**
	 * Opens a full-screen Dialog with an "AD" placeholder and a "Close" button; context must be an Activity.
	 * onClosed runs when the dialog closes (the button, or Back).
	 */
	public static void showInterstitial(Context context, final Runnable onClosed)
	{
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		FrameLayout root = new FrameLayout(context);
		TextView placeholder = new TextView(context);
		placeholder.setText("AD");
		placeholder.setTextSize(48);
		placeholder.setTextColor(Color.DKGRAY);
		placeholder.setGravity(Gravity.CENTER);
		placeholder.setBackgroundColor(Color.LTGRAY);
		root.addView(placeholder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		Button close = new Button(context);
		close.setText("Close");
		close.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		dialog.setContentView(root);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface d)
			{
				onClosed.run();
			}
		});
		dialog.show();
	}
}
