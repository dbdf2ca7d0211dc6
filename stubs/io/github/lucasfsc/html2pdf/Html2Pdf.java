// Small replacement written for this project for the Html2Pdf library, which no registry serves.
package io.github.lucasfsc.html2pdf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Turns HTML into a PDF: the HTML is laid out as styled text (Html.fromHtml) on A4 pages with
 * PdfDocument. convertToPdf writes the file set on the builder; printHtml hands the same pages to
 * the system print dialog. Results come back on the main thread.
 */
public class Html2Pdf {
  private static final int PAGE_WIDTH = 595;
  private static final int PAGE_HEIGHT = 842;
  private static final int MARGIN = 40;

  private final Context context;
  private final File file;
  private final String html;
  private final Handler main = new Handler(Looper.getMainLooper());

  private Html2Pdf(Context context, File file, String html) {
    this.context = context;
    this.file = file;
    this.html = html;
  }

  /** Told the outcome; action and uri are handed back as they were passed in. */
  public interface OnCompleteConversion {
    void onSuccess(File file, int action, String uri);

    void onFailed(int action);
  }

  /** Holds the builder, as the library exposes it (Html2Pdf.Companion.Builder). */
  public static final class Companion {
    private Companion() {
    }

    /** Collects the context, the output file (may be null when only printing) and the HTML. */
    public static final class Builder {
      private Context context;
      private File file;
      private String html = "";

      public Builder context(Context context) {
        this.context = context;
        return this;
      }

      public Builder file(File file) {
        this.file = file;
        return this;
      }

      public Builder html(String html) {
        this.html = html;
        return this;
      }

      public Html2Pdf build() {
        return new Html2Pdf(context, file, html);
      }
    }
  }

  /** Writes the PDF to the builder's file on a background thread. */
  public void convertToPdf(OnCompleteConversion listener, int action, String uri) {
    new Thread(() -> {
      try (OutputStream out = new FileOutputStream(file)) {
        write(out);
        main.post(() -> listener.onSuccess(file, action, uri));
      } catch (Exception e) {
        main.post(() -> listener.onFailed(action));
      }
    }).start();
  }

  /**
   * Opens the print dialog for the pages; the activity is told onSuccess with no file once the
   * job is handed over, or onFailed.
   */
  public <T extends Activity & OnCompleteConversion> void printHtml(T activity, int action, String uri) {
    main.post(() -> {
      try {
        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        String name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        printManager.print(name, new Adapter(name), null);
        activity.onSuccess(null, action, uri);
      } catch (Exception e) {
        activity.onFailed(action);
      }
    });
  }

  /** Lays the HTML out page by page and writes the PDF. */
  private void write(OutputStream out) throws IOException {
    Spanned text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    paint.setTextSize(11);
    int width = PAGE_WIDTH - 2 * MARGIN;
    int height = PAGE_HEIGHT - 2 * MARGIN;
    StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
        .setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
    PdfDocument document = new PdfDocument();
    int line = 0;
    int pageNumber = 1;
    do {
      int top = layout.getLineTop(line);
      // The last line that fits completely on this page (at least one line per page).
      int last = layout.getLineForVertical(top + height);
      if (last > line && layout.getLineBottom(last) > top + height) {
        last--;
      }
      PdfDocument.Page page = document.startPage(
          new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber++).create());
      Canvas canvas = page.getCanvas();
      canvas.translate(MARGIN, MARGIN - top);
      canvas.clipRect(0, top, width, layout.getLineBottom(last));
      layout.draw(canvas);
      document.finishPage(page);
      line = last + 1;
    } while (line < layout.getLineCount());
    try {
      document.writeTo(out);
    } finally {
      document.close();
    }
  }

  /** Feeds the print framework with the PDF pages. */
  private class Adapter extends PrintDocumentAdapter {
    private final String name;

    Adapter(String name) {
      this.name = name;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
        CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
      callback.onLayoutFinished(new PrintDocumentInfo.Builder(name + ".pdf")
          .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
        CancellationSignal cancellationSignal, WriteResultCallback callback) {
      try (OutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
        write(out);
        callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
      } catch (IOException e) {
        callback.onWriteFailed(e.getMessage());
      }
    }
  }
}
