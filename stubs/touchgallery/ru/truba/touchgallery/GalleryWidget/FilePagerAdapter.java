package ru.truba.touchgallery.GalleryWidget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import ru.truba.touchgallery.TouchView.FileTouchImageView;

import java.util.List;

/**
 * STAND-IN for the touch-gallery library's {@code FilePagerAdapter}: one zoomable page per local
 * image file, each loaded in the background by a {@link FileTouchImageView}.
 */
public class FilePagerAdapter extends PagerAdapter {

	private final Context context;
	private final List<String> paths;

	/**
	 * @param context The UI's context
	 * @param paths The image files to show, one page each
	 */
	public FilePagerAdapter(Context context, List<String> paths) {
		this.context = context;
		this.paths = paths;
	}

	@Override
	public int getCount() {
		return paths == null ? 0 : paths.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final FileTouchImageView page = new FileTouchImageView(context);
		page.setUrl(paths.get(position));
		container.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
