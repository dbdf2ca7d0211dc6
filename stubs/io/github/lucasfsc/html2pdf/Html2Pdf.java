// Small replacement written for this project for the Html2Pdf library, which no registry serves.
package io.github.lucasfsc.html2pdf;

import android.app.Activity;
import android.content.Context;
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
import com.lowagie.text.Document;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.html.simpleparser.HTMLWorker;
import com.lowagie.text.html.simpleparser.ImageProvider;
import com.lowagie.text.pdf.PdfWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import org.jsoup.Jsoup;

/**
 * Turns HTML into a PDF: OpenPDF's HTML parser lays the HTML's text and images out on A4 pages.
 * convertToPdf writes the file set on the builder; printHtml hands the same pages to the system
 * print dialog. Results come back on the main thread.
 */
public class Html2Pdf {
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

  /**
   * Writes the PDF: the HTML as well-formed markup without its style sheet, each image (inline
   * data: or an address) scaled down to fit a page.
   */
  private void write(OutputStream out) throws IOException {
    org.jsoup.nodes.Document page = Jsoup.parse(html);
    page.select("style").remove();
    page.outputSettings().syntax(org.jsoup.nodes.Document.OutputSettings.Syntax.xml);
    Document document = new Document(PageSize.A4, MARGIN, MARGIN, MARGIN, MARGIN);
    PdfWriter.getInstance(document, out);
    document.open();
    HTMLWorker worker = new HTMLWorker(document);
    Map<String, Object> properties = new HashMap<>();
    properties.put("img_provider", (ImageProvider) (src, attributes, chain, listener) -> {
      try {
        Image image = src.startsWith("data:")
            ? Image.getInstance(Base64.getMimeDecoder().decode(src.substring(src.indexOf(',') + 1)))
            : Image.getInstance(src);
        image.scaleToFit(Math.min(image.getWidth(), document.right() - document.left()),
            Math.min(image.getHeight(), document.top() - document.bottom()));
        return image;
      } catch (IOException e) {
        throw new ExceptionConverter(e);
      }
    });
    worker.setInterfaceProps(properties);
    worker.parse(new StringReader(page.body().html()));
    document.close();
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
      } catch (IOException | RuntimeException e) {
        callback.onWriteFailed(e.getMessage());
      }
    }
  }
}
