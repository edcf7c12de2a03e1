/*
 * Shows the education-corner page of one store book in a WebView and offers two guide PDFs. The
 * book is looked up through the Librarian by the identifier extra. Each guide button opens its PDF
 * in WebActivity through an embedded document viewer.
 */
package com.evtetec.istorytime.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.evtetec.istorytime.R;
import com.evtetec.istorytime.api.model.Product;
import com.evtetec.istorytime.database.Librarian;

public class EducationCornerActivity extends FullScreenActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.education_corner);
		
		String bookId = getIntent().getStringExtra("identifier");
		
		Librarian librarian = Librarian.getLibrarian();
		Product product = librarian.findStoreProduct(bookId);
		
		WebView webView = (WebView) findViewById(R.id.education_web_view);
		// Overview mode together with a wide viewport zooms the page out to fit the view width.
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.loadUrl(product.getEducationCornerUrl().toString());
		
		ImageButton backButton = (ImageButton)findViewById(R.id.back_button);
		backButton.setOnClickListener(backListener);
		
		ImageButton parentsGuide = (ImageButton)findViewById(R.id.parents_guide);
		parentsGuide.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "http://www.storybooks.example/wp-content/uploads/2013/06/Parents-Corner_June2013pdf.pdf";
				openPDF(url);
			}
		});
		
		ImageButton teachersGuide = (ImageButton)findViewById(R.id.teachers_guide);
		teachersGuide.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "http://www.storybooks.example/wp-content/uploads/2013/07/Teachers%E2%80%99-Guide.pdf";
				openPDF(url);
			}
		});
	}

	/**
	 * Appends the PDF address to the viewer's url parameter so the document renders inside
	 * WebActivity, which receives the combined address as the url extra.
	 */
	private void openPDF(String pdfUrl) {
		String url = "http://docs.google.com/gview?embedded=true&url=" + pdfUrl;
		Intent webActivity = new Intent(EducationCornerActivity.this, WebActivity.class);
		webActivity.putExtra("url", url);
		EducationCornerActivity.this.startActivity(webActivity);
	}
}
