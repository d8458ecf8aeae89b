/*
 * Displays a PDF as a vertical list of page images. onCreate either opens a local path at once or
 * first downloads the file into the cache directory. open then wraps the file in a read-only
 * descriptor and a PdfRenderer, which stay in fields while the screen lives. PageAdapter has one
 * row per page index and renders each page into a fresh bitmap when the row is bound, reading the
 * shared renderer. onDestroy cancels a download that is still running and closes the renderer and
 * descriptor through close.
 */
package net.dorrilin.common;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;

import java.io.File;
import java.io.IOException;

import net.dorrilin.common.util.VolleyListener;

/**
 * Shows the pages of the PDF at the "url" extra (a web address, downloaded first, or a local
 * file), one below the other, drawn by the platform's PdfRenderer. The action bar's subtitle gives
 * the page count.
 */
public class PDFViewer extends PLRecyclerViewActivity
{
	private ParcelFileDescriptor descriptor;
	private PdfRenderer renderer;
	private Api.FileRequest request;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String url = getPdfUrl();
		if (!PLUtil.validateString(url))
		{
			showError(getText(R.string.pdf_viewer_error));
			return;
		}

		String scheme = Uri.parse(url).getScheme();
		// A plain path has no scheme and is opened as it is; a "file:" URI is opened by its path
		// part.
		if (scheme == null || "file".equalsIgnoreCase(scheme))
		{
			String path = Uri.parse(url).getPath();
			open(new File(path != null ? path : url));
			return;
		}

		showLoading(true);
		// The file name comes from the URL's hash, so the same address always downloads to the
		// same name in the cache directory.
		request = new Api.FileRequest(null, url, getCacheDir(), "pdf_" + Integer.toHexString(url.hashCode()) + ".pdf",
				new VolleyListener<File>()
				{
					@Override
					public void onResponse(File file)
					{
						// request is cleared in both outcomes so that onDestroy cancels only a
						// download still in flight.
						request = null;
						showLoading(false);
						open(file);
					}

					@Override
					public void onErrorResponse(VolleyError error)
					{
						request = null;
						showLoading(false);
						showError(getText(R.string.pdf_viewer_error));
					}
				});
		// The downloaded file is what is kept; Volley's response cache is not used for it.
		request.setShouldCache(false);
		Api.getRequestQueue().add(request);
	}

	/**
	 * The address of the PDF shown; the "url" extra.
	 */
	protected String getPdfUrl()
	{
		return getIntent().getStringExtra("url");
	}

	private void open(File file)
	{
		// The download can end after the user has left the screen, and opening then would hold a
		// renderer that no onDestroy will close.
		if (isFinishing() || isDestroyed())
		{
			return;
		}

		try
		{
			descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			renderer = new PdfRenderer(descriptor);
		}
		catch (IOException | RuntimeException e)
		{
			PLLog.error("Could not open the PDF " + file, e);
			// Releases whatever part was opened, such as the descriptor when the renderer then
			// fails.
			close();
			showError(getText(R.string.pdf_viewer_error));
			return;
		}

		int pages = renderer.getPageCount();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setSubtitle(getResources().getQuantityString(R.plurals.pdf_viewer_pages, pages, pages));
		}
		setAdapter(new PageAdapter(pages));
	}

	private void close()
	{
		// The renderer is closed before the descriptor it reads from. Both fields are nulled, so a
		// second close does nothing.
		if (renderer != null)
		{
			renderer.close();
			renderer = null;
		}
		if (descriptor != null)
		{
			try
			{
				descriptor.close();
			}
			catch (IOException ignored)
			{
			}
			descriptor = null;
		}
	}

	@Override
	protected void onDestroy()
	{
		if (request != null)
		{
			request.cancel();
		}
		close();
		super.onDestroy();
	}

	@Override
	public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id)
	{
		// Pages are only looked at.
	}

	/**
	 * The pages, each drawn to the width of the list when it is bound.
	 */
	private class PageAdapter extends PLRecyclerViewAdapter<Integer, PageHolder>
	{
		PageAdapter(int pageCount)
		{
			for (int i = 0; i < pageCount; i++)
			{
				add(i);
			}
		}

		@Override
		public boolean isRowEnabled(int position)
		{
			return false;
		}

		@Override
		public PageHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			ImageView page = new ImageView(parent.getContext());
			page.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			page.setAdjustViewBounds(true);
			page.setScaleType(ImageView.ScaleType.FIT_CENTER);
			return new PageHolder(page);
		}

		@Override
		public void onBindViewHolder(PageHolder holder, int position)
		{
			// A row bound before open or after close is left empty.
			if (renderer == null)
			{
				return;
			}

			// Before the list is laid out its width is 0, so the screen width stands in.
			int width = listView.getWidth() > 0 ? listView.getWidth() : PLUtil.getScreenSize().x;
			PdfRenderer.Page page = renderer.openPage(getRow(position));
			try
			{
				// The height keeps the page's aspect. A 612×792 page at width 1080 gives 1080 ×
				// 792 / 612 ≈ 1397.6, rounded to 1398. The max(1, …) guards keep a zero side from
				// reaching createBitmap.
				int height = Math.max(1, Math.round(width * (float) page.getHeight() / Math.max(1, page.getWidth())));
				Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), height, Bitmap.Config.ARGB_8888);
				// Pages are drawn over the bitmap as it is, so the white fill gives pages with no
				// background of their own a paper look.
				bitmap.eraseColor(Color.WHITE);
				page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
				((ImageView) holder.itemView).setImageBitmap(bitmap);
			}
			finally
			{
				// PdfRenderer allows only one page open at a time, so the page is closed even when
				// drawing throws.
				page.close();
			}
		}
	}

	private static class PageHolder extends net.dorrilin.common.widget.PLRecyclerViewHolder
	{
		PageHolder(ImageView page)
		{
			super(page);
		}
	}
}
