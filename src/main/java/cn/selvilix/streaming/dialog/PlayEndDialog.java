/*
 * Builds a themed dialog shown when play ends. The nested Builder collects a logo URL, name,
 * description, rating text and three click listeners. create then inflates the layout, fills only
 * the views whose values were set, draws a star row from the rating, and wires the exit, download
 * and four share controls to those listeners.
 */
package cn.selvilix.streaming.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selvilix.streaming.R;
import cn.selvilix.streaming.volley.VolleySingleton;
import cn.selvilix.streaming.widget.RoundCornerImageView;

public class PlayEndDialog extends Dialog {

	public PlayEndDialog(Context context, int theme) {
		super(context, theme);
	}

	public PlayEndDialog(Context context) {
		super(context);
	}

	public static class Builder {

		/**
		 * Rating text colours, indexed by star count minus one; a count above five wraps around
		 * through the modulo in create.
		 */
		public static int[] COLORS = { 0xff66dad6, 0xff71dd82, 0xffffba40, 0xffff9758, 0xfff86554 };

		/**
		 * Star drawables, picked the same way as COLORS; every star in the row uses the one
		 * drawable chosen for the total count.
		 */
		public static int[] STARS = { R.drawable.star_1, R.drawable.star_2, R.drawable.star_3, R.drawable.star_4, R.drawable.star_5 };

		private Context mContext;


		private String logoUrl;
		private String name;
		private String desc;
		private String rating;
		private DialogInterface.OnClickListener onClickExitBtnListener;
		private DialogInterface.OnClickListener onClickDownloadBtnListener;
		private DialogInterface.OnClickListener onClickShareListener;

		public Builder(Context context) {
			this.mContext = context;
		}

		public Builder setLogo(String logoUrl) {
			this.logoUrl = logoUrl;
			return this;
		}

		public Builder setName(String name) {
			this.name = name;
			return this;
		}

		public Builder setDesc(String desc) {
			this.desc = desc;
			return this;
		}

		public Builder setRating(String rating) {
			this.rating = rating;
			return this;
		}

		public Builder setOnClickExitListener(DialogInterface.OnClickListener listener) {
			this.onClickExitBtnListener = listener;
			return this;
		}

		public Builder setOnClickDownloadListener(DialogInterface.OnClickListener listener) {
			this.onClickDownloadBtnListener = listener;
			return this;
		}

		public Builder setOnClickShareListener(DialogInterface.OnClickListener listener) {
			this.onClickShareListener = listener;
			return this;
		}

		/**
		 * Each call makes a new dialog from the builder's current values; unset values leave the
		 * layout's own defaults in place.
		 */
		public PlayEndDialog create() {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final PlayEndDialog dialog = new PlayEndDialog(mContext, R.style.Dialog);
			View layout = inflater.inflate(R.layout.dianyun_dialog_play_end, null);
			// The view is inflated without a parent, so these wrap-content params set its size
			// inside the dialog.
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			if (logoUrl != null) {
				RoundCornerImageView imageLogo = layout.findViewById(R.id.iv_logo);
				if (imageLogo != null) {
					imageLogo.setImageUrl(logoUrl, VolleySingleton.getInstance(mContext).getImageLoader());
				}
			}

			if (name != null) {
				TextView appNameView = layout.findViewById(R.id.tv_name);
				if (appNameView != null) {
					appNameView.setText(name);
				}
			}

			if (desc != null) {
				TextView descView = layout.findViewById(R.id.tv_desc);
				if (descView != null) {
					descView.setText(desc);
				}
			}

			// An absent or unparseable rating leaves the score at 0, which hides the rating text
			// and draws no stars.
			float score = 0;
			if (rating != null) {
				try {
					score = Float.parseFloat(rating);
				} catch (NumberFormatException e) {

				}
			}
			// The score is halved and rounded up, so "7.5" gives ceil(3.75) = 4 stars, star_4 and
			// COLORS[3]. A score of 0 or below gives no stars.
			int stars = (int)Math.ceil(score / 2);
			if (stars > 0) {
				LinearLayout layoutStar = layout.findViewById(R.id.layout_star);
				// A score such as 12 gives ceil(12 / 2) = 6 stars, and (6 - 1) % 5 = 0 picks
				// star_1 for all six and COLORS[0] for the text.
				for (int i = 0; i < stars; i++) {
					ImageView star = new ImageView(mContext);
					star.setImageResource(STARS[(stars - 1) % STARS.length]);
					layoutStar.addView(star);
				}
				// layout_star and tv_rating are used without a null check, so the layout must
				// contain both.
				TextView ratingView = layout.findViewById(R.id.tv_rating);
				ratingView.setText(rating);
				ratingView.setTextColor(COLORS[(stars - 1) % COLORS.length]);
			} else {
				layout.findViewById(R.id.tv_rating).setVisibility(View.GONE);
			}

			Button btnExit = layout.findViewById(R.id.btn_exit);
			if (btnExit != null) {
				btnExit.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The dialog is dismissed before the exit listener runs, and the listener
						// gets 0 as its which value; the download button below does the same with
						// 1.
						dialog.dismiss();
						if (onClickExitBtnListener != null) {
							onClickExitBtnListener.onClick(dialog, 0);
						}
					}
				});
			}

			Button btnDownload = layout.findViewById(R.id.btn_download);
			if (btnDownload != null) {
				btnDownload.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if (onClickDownloadBtnListener != null) {
							onClickDownloadBtnListener.onClick(dialog, 1);
						}
					}
				});
			}

			// share targets: 0 weixin, 1 weixin circle, 2 qq, 3 qzone
			layout.findViewById(R.id.layout_weixin).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Share clicks leave the dialog open and pass the target index as the which
					// value.
					if (onClickShareListener != null) {
						onClickShareListener.onClick(dialog, 0);
					}
				}
			});
			layout.findViewById(R.id.layout_weixin_circle).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (onClickShareListener != null) {
						onClickShareListener.onClick(dialog, 1);
					}
				}
			});
			layout.findViewById(R.id.layout_qq).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (onClickShareListener != null) {
						onClickShareListener.onClick(dialog, 2);
					}
				}
			});
			layout.findViewById(R.id.layout_qzone).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (onClickShareListener != null) {
						onClickShareListener.onClick(dialog, 3);
					}
				}
			});
			return dialog;
		}

	}

}
