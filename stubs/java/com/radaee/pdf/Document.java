/*
 * Stand-in for Radaee PDF's document (com.radaee.pdf.Document), which no registry serves. It
 * hands on to Apache PDFBox: Open loads the file, the page count and sizes come from its pages,
 * GetPage gives a Page that renders and reads text through PDFBox. Sizes are in PDF units, as
 * the page is shown (crop box, turned by the page's rotation). Calls are serialised on the
 * document, since the app renders thumbnails on a worker while its views draw.
 */
package com.radaee.pdf;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;

public class Document {

	PDDocument m_doc;
	PDFRenderer m_renderer;

	/**
	 * Returns 0 when the file is open, -1 when it can't be read or isn't a PDF (or the password
	 * is wrong).
	 */
	public synchronized int Open(String path, String password) {
		Close();
		try {
			File file = new File(path);
			m_doc = password == null ? Loader.loadPDF(file) : Loader.loadPDF(file, password);
			m_renderer = new PDFRenderer(m_doc);
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * Radaee keeps a render cache in this file; PDFBox needs none, so the path is accepted and
	 * not used.
	 */
	public void SetCache(String path) {
	}

	public synchronized boolean IsOpened() {
		return m_doc != null;
	}

	public synchronized int GetPageCount() {
		return m_doc == null ? 0 : m_doc.getNumberOfPages();
	}

	public float GetPageWidth(int pageno) {
		return size(pageno)[0];
	}

	public float GetPageHeight(int pageno) {
		return size(pageno)[1];
	}

	public synchronized Page GetPage(int pageno) {
		if (m_doc == null || pageno < 0 || pageno >= m_doc.getNumberOfPages())
			return null;
		return new Page(this, pageno);
	}

	public synchronized void Close() {
		if (m_doc != null) {
			try {
				m_doc.close();
			} catch (IOException e) {
			}
		}
		m_doc = null;
		m_renderer = null;
	}

	private synchronized float[] size(int pageno) {
		if (m_doc == null || pageno < 0 || pageno >= m_doc.getNumberOfPages())
			return new float[] {0, 0};
		PDPage page = m_doc.getPage(pageno);
		PDRectangle box = page.getCropBox();
		if (page.getRotation() % 180 != 0)
			return new float[] {box.getHeight(), box.getWidth()};
		return new float[] {box.getWidth(), box.getHeight()};
	}
}
