/*
 * The constructor reads the file once, and each page takes its size from its renderer's shadow.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the platform's PDF renderer (its native pdfium), which the Android host does not
 * have: it reads a PDF's page count (its /Type /Page objects) and page size (its first /MediaBox)
 * from the file, and renders each page blank. A file without pages is refused as Android refuses
 * a file that is no PDF.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");

    @RealObject
    private PdfRenderer realRenderer;
    private ParcelFileDescriptor input;
    private int pageCount = -1;
    private int width = 612;
    private int height = 792;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        read(input);
    }

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input, LoadParams params) throws IOException {
        read(input);
    }

    private void read(ParcelFileDescriptor input) throws IOException {
        if (pageCount >= 0) {
            return;
        }
        this.input = input;
        String pdf;
        try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) {
            pdf = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        Matcher pages = PAGE.matcher(pdf);
        pageCount = 0;
        while (pages.find()) {
            pageCount++;
        }
        if (!pdf.startsWith("%PDF") || pageCount == 0) {
            throw new IOException("not a PDF");
        }
        Matcher box = MEDIA_BOX.matcher(pdf);
        if (box.find()) {
            width = Math.round(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1)));
            height = Math.round(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)));
        }
    }

    @Implementation
    public int getPageCount() {
        return pageCount;
    }

    @Implementation
    public PdfRenderer.Page openPage(int index) {
        // Only the index is checked here; Android also throws IllegalStateException when another
        // page is still open or the renderer is closed, but this stub opens any number of pages,
        // even after close.
        if (index < 0 || index >= pageCount) {
            throw new IllegalArgumentException("no page " + index);
        }
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    public void close() throws IOException {
        // A second close does nothing here, whereas Android throws IllegalStateException when the
        // renderer is already closed.
        if (input != null) {
            input.close();
            input = null;
        }
    }

    @Implementation
    protected void finalize() {
    }

    /** A page of the stand-in: its index and the document's page size; it renders blank. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer document;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.document = Shadow.extract(renderer);
            this.index = index;
        }

        @Implementation
        public int getIndex() {
            return index;
        }

        @Implementation
        public int getWidth() {
            return document.width;
        }

        @Implementation
        public int getHeight() {
            return document.height;
        }

        @Implementation
        public void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        }

        @Implementation
        public void close() {
        }

        @Implementation
        protected void finalize() {
        }
    }
}
