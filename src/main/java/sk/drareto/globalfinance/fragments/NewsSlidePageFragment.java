/*
 * Slide page that fills one news item into a title, a date, HTML-rendered text and a title image
 * with a photo count. Tapping the image or the count opens the gallery for the whole news item.
 * The news object is held in a field set by the constructor, not in the fragment arguments.
 */
package sk.drareto.globalfinance.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.Date;

import sk.drareto.globalfinance.R;
import sk.drareto.globalfinance.activity.GalleryActivity;
import sk.drareto.globalfinance.classes.objects.ImageObject;
import sk.drareto.globalfinance.classes.objects.NewsObject;
import sk.drareto.globalfinance.fragments.tabs.NewsPageFragment;

public class NewsSlidePageFragment extends Fragment {

	private final NewsObject news;

	public NewsSlidePageFragment(NewsObject news)
	{
		super(R.layout.fragment_screen_slide_news);
		this.news = news;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		TextView title = view.findViewById(R.id.title);
		TextView date = view.findViewById(R.id.date);
		TextView text = view.findViewById(R.id.description);
		TextView image_count = view.findViewById(R.id.image_count);
		ImageView image = view.findViewById(R.id.image);

		Date postDate = this.news.getPublished();
		// A news item without a publish date leaves the date view as the layout defines it.
		if (postDate != null) {
			date.setText(NewsPageFragment.DATE_FORMAT.format(postDate));
		}
		title.setText(this.news.Subject);
		// The text is parsed as HTML, so its markup is rendered rather than shown literally.
		text.setText(Html.fromHtml(this.news.Text));

		ImageObject titleImage = news.getTitleImage();
		if (titleImage != null) {
			Picasso.get().load(titleImage.getImageUri()).into(image, new Callback() {
				@Override
				public void onSuccess()
				{
				}

				@Override
				public void onError(Exception e)
				{
					Log.e("GF", "Loading image in NewsSlidePageFragment failed", e);

					// When the title image fails to load, the image and its photo count are both
					// hidden, so the count never sits beside an empty image area.
					image.setVisibility(View.GONE);
					image_count.setVisibility(View.GONE);
				}
			});

			image.setOnClickListener(this::onImageClick);
			image_count.setOnClickListener(this::onImageClick);

			image_count.setText(this.getString(R.string.news_photocount, news.getImageCount()));
		} else {
			image_count.setVisibility(View.GONE);
			image.setVisibility(View.GONE);
		}
	}

	private void onImageClick(View view)
	{
		Context context = view.getContext();
		Intent intent = new Intent(context, GalleryActivity.class);
		// The cast selects the Parcelable overload of putExtra; if NewsObject did not implement
		// Parcelable, this would throw ClassCastException.
		intent.putExtra(GalleryActivity.INTENT_KEY_NEWSBUNDLE, (Parcelable) this.news);
		context.startActivity(intent);
	}
}
