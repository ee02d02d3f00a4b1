/*
 * Stand-in for android-pdf-viewer's PDFView: a plain view showing one page at a time, rendered
 * with android.graphics.pdf.PdfRenderer and fitted to the view. A fling changes the page when
 * swiping is enabled (sideways or up/down as configured); a single tap goes to the tap listener.
 * Document bytes are handed to the renderer through an in-memory file, never written to storage.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.OsConstants;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

public class PDFView extends View {
    private static final String TAG = "PDFView";

    private PdfRenderer mRenderer;
    private ParcelFileDescriptor mFileDescriptor;
    private int mCurrentPage;
    private int mPageCount;
    private Bitmap mPageBitmap;
    private int mBitmapPage = -1;
    private boolean mEnableSwipe = true;
    private boolean mSwipeHorizontal;
    private OnPageChangeListener mOnPageChangeListener;
    private OnTapListener mOnTapListener;
    private final GestureDetector mGestureDetector;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return mOnTapListener != null && mOnTapListener.onTap(e);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!mEnableSwipe) {
                    return false;
                }
                float velocity = mSwipeHorizontal ? velocityX : velocityY;
                float other = mSwipeHorizontal ? velocityY : velocityX;
                if (Math.abs(velocity) < Math.abs(other)) {
                    return false;
                }
                jumpTo(velocity < 0 ? mCurrentPage + 1 : mCurrentPage - 1, true);
                return true;
            }
        });
    }

    public Configurator fromFile(File file) {
        return new Configurator(file, null);
    }

    public Configurator fromBytes(byte[] bytes) {
        return new Configurator(null, bytes);
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public int getPageCount() {
        return mPageCount;
    }

    /**
     * Shows the page (clamped to the document) and reports it to the page change listener.
     */
    public void jumpTo(int page, boolean withAnimation) {
        if (mPageCount == 0) {
            return;
        }
        int target = Math.max(0, Math.min(page, mPageCount - 1));
        if (target == mCurrentPage) {
            return;
        }
        // The withAnimation argument is ignored in this stub: the page switches at once, while the
        // library scrolls to the page with an animation when the argument is true.
        mCurrentPage = target;
        invalidate();
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageChanged(mCurrentPage, mPageCount);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mBitmapPage = -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mRenderer == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // This stub renders the whole page synchronously inside onDraw on the drawing thread,
        // while the library renders page parts on a background thread and draws the cached
        // results.
        if (mBitmapPage != mCurrentPage) {
            renderPage();
        }
        if (mPageBitmap != null) {
            canvas.drawBitmap(mPageBitmap, (getWidth() - mPageBitmap.getWidth()) / 2f,
                    (getHeight() - mPageBitmap.getHeight()) / 2f, null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        close();
        super.onDetachedFromWindow();
    }

    private void renderPage() {
        try (PdfRenderer.Page page = mRenderer.openPage(mCurrentPage)) {
            float scale = Math.min((float) getWidth() / page.getWidth(), (float) getHeight() / page.getHeight());
            int width = Math.max(1, (int) (page.getWidth() * scale));
            int height = Math.max(1, (int) (page.getHeight() * scale));
            if (mPageBitmap != null) {
                mPageBitmap.recycle();
            }
            mPageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mPageBitmap.eraseColor(Color.WHITE);
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            page.render(mPageBitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            mBitmapPage = mCurrentPage;
        } catch (Throwable e) {
            Log.e(TAG, "Cannot render page " + mCurrentPage, e);
            mPageBitmap = null;
            mBitmapPage = mCurrentPage;
        }
    }

    private void close() {
        try {
            if (mRenderer != null) {
                mRenderer.close();
            }
            if (mFileDescriptor != null) {
                mFileDescriptor.close();
            }
        } catch (Throwable e) {
            Log.e(TAG, "Cannot close document", e);
        }
        mRenderer = null;
        mFileDescriptor = null;
        mPageCount = 0;
        mBitmapPage = -1;
    }

    private static ParcelFileDescriptor openBytes(byte[] bytes) throws Exception {
        FileDescriptor fd = Os.memfd_create("pdfview", 0);
        try {
            int written = 0;
            while (written < bytes.length) {
                int count = Os.write(fd, bytes, written, bytes.length - written);
                if (count <= 0) {
                    throw new IOException("Cannot hold the document in memory");
                }
                written += count;
            }
            Os.lseek(fd, 0, OsConstants.SEEK_SET);
            return ParcelFileDescriptor.dup(fd);
        } finally {
            Os.close(fd);
        }
    }

    public class Configurator {
        private final File mFile;
        private final byte[] mBytes;
        private String mPassword;
        private boolean mEnableSwipe = true;
        private boolean mSwipeHorizontal;
        private int mDefaultPage;
        private OnPageChangeListener mOnPageChangeListener;
        private OnTapListener mOnTapListener;

        private Configurator(File file, byte[] bytes) {
            mFile = file;
            mBytes = bytes;
        }

        public Configurator password(String password) {
            mPassword = password;
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            mEnableSwipe = enableSwipe;
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            mSwipeHorizontal = swipeHorizontal;
            return this;
        }

        /**
         * Pages are shown whole, one at a time: double tap zoom, snapping, spacing and one-page
         * flings are how this view always behaves, so these four take no setting.
         */
        public Configurator enableDoubletap(boolean enableDoubletap) {
            return this;
        }

        public Configurator pageSnap(boolean pageSnap) {
            return this;
        }

        public Configurator autoSpacing(boolean autoSpacing) {
            return this;
        }

        public Configurator pageFling(boolean pageFling) {
            return this;
        }

        public Configurator defaultPage(int defaultPage) {
            mDefaultPage = defaultPage;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            mOnPageChangeListener = listener;
            return this;
        }

        public Configurator onTap(OnTapListener listener) {
            mOnTapListener = listener;
            return this;
        }

        /**
         * Opens the document; once open, the default page is shown and reported to the page
         * change listener. A document that cannot be opened (wrong or missing password, broken
         * file) leaves the view empty with no pages.
         */
        public void load() {
            // This stub opens the document on the calling thread before load() returns, so
            // getPageCount() is already set afterwards; the library decodes the document in a
            // background task and reports the page count only once loading finishes.
            close();
            PDFView.this.mEnableSwipe = mEnableSwipe;
            PDFView.this.mSwipeHorizontal = mSwipeHorizontal;
            PDFView.this.mOnPageChangeListener = mOnPageChangeListener;
            PDFView.this.mOnTapListener = mOnTapListener;
            try {
                mFileDescriptor = mBytes != null ? openBytes(mBytes)
                        : ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY);
                // Below API 35 this stub drops the password, so a protected document fails to open
                // and the view stays empty; the library passes the password to its own PDF engine
                // on every Android version.
                if (mPassword != null && Build.VERSION.SDK_INT >= 35) {
                    mRenderer = new PdfRenderer(mFileDescriptor, new LoadParams.Builder().setPassword(mPassword).build());
                } else {
                    mRenderer = new PdfRenderer(mFileDescriptor);
                }
                mPageCount = mRenderer.getPageCount();
            } catch (Throwable e) {
                Log.e(TAG, "Cannot open document", e);
                close();
                return;
            }
            mCurrentPage = Math.max(0, Math.min(mDefaultPage, mPageCount - 1));
            invalidate();
            post(new Runnable() {
                @Override
                public void run() {
                    if (PDFView.this.mOnPageChangeListener != null && mPageCount > 0) {
                        PDFView.this.mOnPageChangeListener.onPageChanged(mCurrentPage, mPageCount);
                    }
                }
            });
        }
    }
}
