package com.lanravik.smooshu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * Helpers shared by the screens: the alert popups, the paging footer, image loading and the
 * pull to refresh setup.
 */
public class FunctionsAndExtensions {

	public static void openErrorAlert(View v, String keyword, String message, Context context, LayoutInflater inflater) {
		openAlert(keyword, message, context, inflater);
	}

	public static void openSuccessAlert(View v, String keyword, String message, Context context, LayoutInflater inflater) {
		openAlert(keyword, message, context, inflater);
	}

	/**
	 * A screen that was closed while its request ran has no window left to show the outcome on,
	 * so nothing is shown for it.
	 */
	private static void openAlert(String keyword, String message, Context context, LayoutInflater inflater) {
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}
		Dialog dialog = new Dialog(context);
		fillDialog(dialog, R.layout.dialogalert_layout, R.id.closeButton, keyword, message, inflater);
		dialog.show();
	}

	/**
	 * Fills the caller's dialog with the confirm layout. The caller sets the OK button's action
	 * and shows the dialog; Cancel closes it.
	 */
	public static void setupConfirmAlert(Dialog dialog, View v, String keyword, String message, LayoutInflater inflater) {
		fillDialog(dialog, R.layout.dialogconfirm_layout, R.id.btn_Cancel, keyword, message, inflater);
	}

	/**
	 * Puts the layout in the dialog, the way the app's other popups are built, with the keyword as
	 * its title and the message as its text. The closing button dismisses it.
	 */
	private static void fillDialog(final Dialog dialog, int layout, int closingButton, String keyword, String message,
			LayoutInflater inflater) {
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View inflatedView = inflater.inflate(layout, null, false);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(inflatedView);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		((TextView) dialog.findViewById(R.id.alertTitle)).setText(keyword);
		((TextView) dialog.findViewById(R.id.alertMessage)).setText(message);
		dialog.findViewById(closingButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	public static boolean isEmailValid(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static void SetupFooterButtons(Paging paging, Button previousButton, Button nextButton, TextView nextPreviousButtonSpacing) {
		boolean both = "True".equalsIgnoreCase(paging.showBothButtons);
		boolean previous = both || "True".equalsIgnoreCase(paging.showPreviousButtonOnly);
		boolean next = both || "True".equalsIgnoreCase(paging.showNextButtonOnly);
		previousButton.setVisibility(previous ? View.VISIBLE : View.GONE);
		nextButton.setVisibility(next ? View.VISIBLE : View.GONE);
		nextPreviousButtonSpacing.setVisibility(both ? View.VISIBLE : View.GONE);
	}

	public static void SetupFooterResultsLabel(TextView resultsLabel, Paging paging, String to, String of, String noun) {
		resultsLabel.setText(paging.fromResult + " " + to + " " + paging.toResult + " " + of + " "
				+ paging.totalNumberOfResults + " " + noun);
	}

	/**
	 * Loads an image into the view, showing the progress bar until it arrives. A null URL shows
	 * the placeholder.
	 */
	public static void LoadImage(Context context, String url, int placeholderResId, Drawable placeholder,
			ImageView imageView, final ProgressBar progressBar) {
		if (url == null) {
			imageView.setImageResource(placeholderResId);
			progressBar.setVisibility(View.GONE);
			return;
		}
		progressBar.setVisibility(View.VISIBLE);
		Picasso.with(context).load(url).placeholder(placeholder).error(placeholderResId).into(imageView, new Callback() {
			@Override
			public void onSuccess() {
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onError() {
				progressBar.setVisibility(View.GONE);
			}
		});
	}

	public static void setupSwipeRefreshColorScheme(SwipeRefreshLayout swipeView) {
		swipeView.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
				android.R.color.holo_orange_light, android.R.color.holo_red_light);
	}

	/**
	 * Lets the pull to refresh start only while the list is scrolled to its top.
	 */
	public static void setupScrollSwipeListener(final SwipeRefreshLayout swipeView, final ListView listView) {
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				swipeView.setEnabled(firstVisibleItem == 0
						&& (listView.getChildCount() == 0 || listView.getChildAt(0).getTop() >= listView.getPaddingTop()));
			}
		});
	}
}
