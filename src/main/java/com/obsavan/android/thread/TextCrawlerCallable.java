package com.obsavan.android.thread;

import com.obsavan.android.link.preview.library.Regex;
import com.obsavan.android.link.preview.library.SourceContent;
import com.obsavan.android.link.preview.library.TextCrawler;
import com.obsavan.android.models.LinkPreview;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.jsoup.UnsupportedMimeTypeException;
import org.jsoup.nodes.Document;

/**
 * Fills the SourceContent and first image of the given LinkPreview and clears its loading flag.
 * Returns the same object; a null preview or URL is returned untouched.
 */
public class TextCrawlerCallable implements Callable<LinkPreview> {
	private LinkPreview linkPreview;

	public TextCrawlerCallable(LinkPreview linkPreview) {
		this.linkPreview = linkPreview;
	}

	@Override
	public LinkPreview call() throws Exception {
		if (linkPreview != null && linkPreview.getUrl() != null) {
			List<String> urlList = TextCrawler.urlExtractionStrategy.extractUrls(linkPreview.getUrl());
			// Only the first URL found is crawled. With none, nothing is fetched and success is
			// never set.
			String linkUrl = (urlList != null && !urlList.isEmpty()) ? urlList.get(0) : "";
			SourceContent sourceContent = new SourceContent();
			sourceContent.setFinalUrl(linkUrl);

			if (!linkUrl.equals("")) {
				boolean success;
				// URLs that look like images are not fetched, except dropbox links, which go
				// through the HTML path.
				if (TextCrawler.isImage(linkUrl) && (!linkUrl.contains("dropbox"))) {
					TextCrawler.setSourceContentForImage(sourceContent);
					success = true;
				} else {
					try {
						Document doc = TextCrawler.getDocument(sourceContent);
						sourceContent.setHtmlCode(TextCrawler.extendedTrim(doc.toString()));
						HashMap<String, String> metaTags = TextCrawler.getMetaTags(sourceContent.getHtmlCode());
						sourceContent.setMetaTags(metaTags);
						// Set of strategies to extract og:title, title and description
						sourceContent.setTitle(metaTags.get("title"));
						sourceContent.setDescription(metaTags.get("description"));

						if (sourceContent.getTitle().equals("")) {
							// Let's try to extract the title from the html page if no title until now
							String title = Regex.pregMatch(sourceContent.getHtmlCode(), "<title(.*?)>(.*?)</title>", 2);
							if (!title.equals("")) {
								sourceContent.setTitle(TextCrawler.htmlDecode(title));
							}
						}

						if (sourceContent.getDescription().equals("")) {
							// Let's try to extract the description from the html page
							sourceContent.setDescription(TextCrawler.crawlCode(sourceContent.getHtmlCode()));
						}

						// Remove script blocks from the description
						sourceContent.setDescription(sourceContent.getDescription().replaceAll("<script(.*?)>(.*?)</script>",""));

						// Only extract images unless image scraping is turned off (-2)
						if (TextCrawler.imagePickingStrategy.getImageQuantity() != -2) {
							// Set of strategies to extract image (open graph, treat img tag)
							List<String> imagesXml = TextCrawler.imagePickingStrategy.getImages(doc,
									metaTags);
							sourceContent.setImages(imagesXml);
						}
						// if we reach here without any errors, the crawl succeeded
						success = true;

					} catch (Throwable e) {
						// Checks if the source is not an HTML but something else
						if (e instanceof UnsupportedMimeTypeException) {
							String mimeType = ((UnsupportedMimeTypeException) e).getMimeType();
							// Case when the link is actually an image but sent without proper content type
							if (mimeType != null && mimeType.startsWith("image")) {
								TextCrawler.setSourceContentForImage(sourceContent);
								success = true;
							} else {
								success = false;
							}
						} else {
							success = false;
						}
					}
				}

				sourceContent.setSuccess(success);
			}

			sourceContent.setUrl(sourceContent.getFinalUrl().split("&")[0]);
			sourceContent.setCannonicalUrl(TextCrawler.cannonicalPage(sourceContent.getFinalUrl()));
			// Trimming description
			sourceContent.setDescription(TextCrawler.stripTags(sourceContent.getDescription()));
			// Check if the object given in output is null
			sourceContent.setNull(TextCrawler.isNull(sourceContent));

			linkPreview.setSourceContent(sourceContent);
			// The first extracted image becomes the preview image.
			if (sourceContent.getImages().size() > 0) {
				String imageUrl = sourceContent.getImages().get(0);
				linkPreview.setImageUrl(imageUrl);
			}

			// update loading status
			linkPreview.setLoading(false);
		}
		return linkPreview;
	}
}
