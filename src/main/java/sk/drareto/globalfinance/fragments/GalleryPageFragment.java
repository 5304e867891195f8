/*
 * Gallery page that shows one image with a caption block, which is hidden when the image has no
 * caption. Picasso loads the image scaled to fit inside its zoomable view. The image travels in
 * the fragment arguments under "image", so it survives the system recreating the fragment.
 */
package sk.drareto.globalfinance.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import sk.drareto.globalfinance.R;
import sk.drareto.globalfinance.classes.objects.ImageObject;
import sk.drareto.globalfinance.classes.views.ZoomableImageView;

public class GalleryPageFragment extends Fragment {
	private ImageObject image;

	/** The system recreates the fragment with this constructor; the image comes from the arguments. */
	public GalleryPageFragment()
	{
		super(R.layout.item_gallery);
	}

	public GalleryPageFragment(ImageObject image)
	{
		this();
		Bundle args = new Bundle();
		args.putParcelable("image", image);
		setArguments(args);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// The image is read here, not kept from the constructor, because a recreated fragment has
		// only its arguments.
		this.image = requireArguments().getParcelable("image");
		TextView caption = view.findViewById(R.id.gallery_title);
		ZoomableImageView image = view.findViewById(R.id.gallery_image);

		LinearLayout title_block = view.findViewById(R.id.gallery_title_block);

		Picasso.get()
				.load(this.image.getImageUri())
				.fit()
				.centerInside()
				.into(image);

		String captureText = this.image.getCaption();
		// A null caption hides the whole title block rather than showing an empty caption.
		if (captureText != null) {
			caption.setText(captureText);
		} else {
			title_block.setVisibility(View.GONE);
		}

	}
}
