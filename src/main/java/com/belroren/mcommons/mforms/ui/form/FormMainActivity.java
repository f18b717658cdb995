/*
 * Shows one completed form as swipeable tabbed pages and adds an issue button, a print item and a
 * menu item for each cached PDF of the form's subject. onCreate reads the completed form, form and
 * subject from the launching intent, feeds them with the optional submit and add-issue intents to
 * a FormPagerAdapter, and ties a tab indicator to the pager. Document lookups, request creation,
 * flags and session go to a MobileFormResolver, and comm calls go to a MobileFormsDispatcher. A
 * local broadcast receiver, registered in onCreate and removed in onDestroy, rebuilds the menu
 * when documents change.
 */
package com.belroren.mcommons.mforms.ui.form;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import app.forms.util.MobileFormsUtils;
import app.comm.session.Response;
import app.forms.activity.FormSectionBase;
import app.forms.data.DocumentRef;
import app.forms.data.FormGateway;
import app.forms.data.FormRef;
import app.forms.data.MobileFormResolver;
import app.forms.data.MobileFormsDispatcher;
import app.form.model.CompletedForm;
import app.form.model.Document;
import app.form.model.PdfFilesKt;
import app.forms.data.DocumentsUri;
import app.forms.data.MobileFormsHelper;
import app.form.model.FormLink;
import app.form.ui.FormAdapter;
import app.form.ui.tabs.FormPageChangeListener;
import app.form.ui.tabs.FormPagerAdapter;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.res.MenuRes;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belroren.mcommons.mforms.model.Form;
import com.belroren.mcommons.mforms.model.FormSubject;
import com.belroren.mcommons.mforms.model.OaDocument;
import com.belroren.mcommons.mforms.ui.EditPdfActivity;
import com.belroren.mcommons.mforms.ui.completedforms.PrintFormActivity;
import com.belroren.mcommons.mforms.ui.documents.ViewPdfActivity;
import com.belroren.mcommons.mforms.ui.issues.AddEditIssueActivity;
import com.viewpagerindicator.TabPageIndicator;

import java.io.File;
import java.util.LinkedHashMap;

/**
 * Form details multi page activity.
 */
public class FormMainActivity extends FormAdapter implements View.OnClickListener, FormGateway {

	/**
	 * These three are read from the launching intent in onCreate and then dereferenced by
	 * onCreate, the menu and onClick, so the intent must carry all three.
	 */
	public CompletedForm completedForm;
	public Form form;
	public FormSubject formSubject;
	public ViewPager viewPager;
	public TabPageIndicator tabIndicator;
	public String title;
	public boolean finalStatus;
	/**
	 * Optional caller intents, handed to the pager adapter; when the add-issue one is null,
	 * onClick falls back to AddEditIssueActivity.
	 */
	public Intent submitFormIntent;
	public Intent addEditIssueIntent;
	public FloatingActionButton addIssueButton;
	/**
	 * Built at the end of onCreate; fetchFromComm and submitToComm pass their arguments to it
	 * unchanged.
	 */
	public MobileFormsDispatcher helper;

	/**
	 * Set at the end of onCreate; findDocument, createRequest, isEnabled and getSession forward to
	 * it.
	 */
	public FormGateway delegate;

	@Override
	public DocumentRef findDocument(String id, String type, String sectionCode) {
		return delegate.findDocument(id, type, sectionCode);
	}

	@Override
	public FormSectionBase createRequest(FormLink link, String id, String type, int i, String section) {
		return delegate.createRequest(link, id, type, i, section);
	}

	@Override
	public Response fetchFromComm(Object... args) {
		return helper.fetchFromComm(args);
	}

	@Override
	public void submitToComm(Object... args) {
		helper.submitToComm(args);
	}

	@Override
	public boolean isEnabled(String f) {
		return delegate.isEnabled(f);
	}

	@Override
	public FormRef getSession() {
		return delegate.getSession();
	}

	@Override
	public boolean isSessionTracked() {
		return false;
	}

	@Override
	public void onClick(View v) {
		int sequence = completedForm.getSequenceNumber();
		FormLink link = formSubject.link;

		// A caller-supplied intent is reused as is, so each click overwrites the same two extras
		// on it.
		Intent i = addEditIssueIntent;
		if (i == null) {
			i = new Intent(this, AddEditIssueActivity.class);
		}
		// Lets the FormLink parcel in the extras be unmarshalled with the class loader that knows
		// FormLink.
		i.setExtrasClassLoader(FormLink.class.getClassLoader());
		i.putExtra("smk_seq_key", sequence);
		i.putExtra("form_link_key", link);

		startActivity(i);
	}

	/**
	 * Print, for a form with a print form (as the submit screen offers it), and one item for each
	 * downloaded document of the subject: updatable ones open in the editor, the others in the
	 * viewer. Each item carries its intent, which the menu starts when the item is tapped.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A null or empty printForm adds no print item.
		if (!TextUtils.isEmpty(form.printForm)) {
			getMenuInflater().inflate(MenuRes.mobile_forms_print_form_menu, menu);
			// The sequence is cast to long for the print screen, while onClick puts it under the
			// same key without a cast.
			menu.findItem(IdRes.menu_print_form).setIntent(new Intent(this, PrintFormActivity.class)
					.putExtra("smk_seq_key", (long) completedForm.getSequenceNumber()).putExtra("form_link_key", formSubject.link));
		}
		Cursor cursor = MobileFormsHelper.getInstance(this).formService.queryCompleted(formSubject.documentLinks);
		while (cursor.moveToNext()) {
			Document d = new Document(cursor);
			File pdf = PdfFilesKt.getPdfFile(this, d.docId, "");
			// A document whose PDF is not on disk gets no item yet; the receiver below rebuilds
			// the menu when the documents change.
			if (!pdf.exists()) {
				continue;
			}
			Intent open = new Intent(this, d.updatable ? EditPdfActivity.class : ViewPdfActivity.class)
					.putExtra("file_arg", pdf).putExtra("title_arg", d.description);
			if (d.updatable) {
				LinkedHashMap<String, String> keys = new LinkedHashMap<>();
				// Empty field names are dropped and order is kept, so pairs (A,1), (empty,2),
				// (C,3) give keys A=1, C=3.
				String[][] fields = {{d.field1, d.key1}, {d.field2, d.key2}, {d.field3, d.key3}};
				for (String[] field : fields) {
					if (!TextUtils.isEmpty(field[0])) keys.put(field[0], field[1]);
				}
				// The same cached file is passed as both source and target.
				open.putExtra("kco_arg", d.kco).putExtra("document_arg", (android.os.Parcelable) new OaDocument(d.description, d.tableName, pdf.getPath()))
						.putExtra("source_file_arg", pdf).putExtra("target_file_arg", pdf).putExtra("keys_arg", keys)
						.putExtra("notification_uri_arg", DocumentsUri.contentUri);
			}
			menu.add(d.description).setIntent(open);
		}
		// Closed only after every row has been read.
		cursor.close();
		return super.onCreateOptionsMenu(menu);
	}

	/** Rebuilds the menu when the cache's documents change (a download starts or ends). */
	public final BroadcastReceiver documentsChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts for any other content URI on this action are ignored.
			if (DocumentsUri.contentUri.equals(intent.getData())) invalidateOptionsMenu();
		}
	};

	@Override
	public void onDestroy() {
		// Undoes the registration made in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(documentsChanged);
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.mobile_forms_form_main_activity);

		Toolbar toolbar = findViewById(IdRes.mcm_activity_toolbar);
		setSupportActionBar(toolbar);

		Intent givenIntent = getIntent();

		completedForm = givenIntent.getParcelableExtra("completedForm");
		form = givenIntent.getParcelableExtra("form");
		formSubject = givenIntent.getParcelableExtra("form_subject");
		// Without a data scheme the filter would match only intents with no data, so the content
		// URIs these broadcasts carry would never match.
		IntentFilter refresh = new IntentFilter("com.belroren.mcommons.REFRESH_CONTENT");
		refresh.addDataScheme("content");
		// Registered before the download work is queued, so a broadcast sent when a download ends
		// can reach it.
		LocalBroadcastManager.getInstance(this).registerReceiver(documentsChanged, refresh);
		// The subject's documents that the cache lists for download are fetched in the background.
		androidx.core.app.JobIntentService.enqueueWork(this, com.belroren.mcommons.mforms.service.DownloadDocumentsService.class, 10,
				new Intent().putExtra("document_links", formSubject.documentLinks));

		title = formSubject.getDescription();

		// Defaults to false when the extra is absent.
		finalStatus = givenIntent.getBooleanExtra("finalStatus", false);
		submitFormIntent = givenIntent.getParcelableExtra("submitFormIntent");
		addEditIssueIntent = givenIntent.getParcelableExtra("addEditIssueIntent");
		addIssueButton = findViewById(IdRes.issue_add_fab);
		addIssueButton.setOnClickListener(this);

		viewPager = (ViewPager) MobileFormsUtils.requireActivityView(this, IdRes.viewpager);
		FormSubject subject = formSubject;
		FormPagerAdapter adapter = new FormPagerAdapter(
				this
				, getSupportFragmentManager()
				, completedForm
				, subject.link
				, finalStatus
				, submitFormIntent
				, addEditIssueIntent
				, subject.readOnly
		);
		viewPager.setAdapter(adapter);
		viewPager.addOnPageChangeListener(new FormPageChangeListener(this));
		tabIndicator = (TabPageIndicator) MobileFormsUtils.requireActivityView(this, IdRes.sliding_tabs);
		tabIndicator.setViewPager(viewPager);

		// The window title is the subject description; the action bar shows the form description.
		setTitle(title);
		setActionBarTitle(form.description);

		// The gateway methods above forward to this object, so they depend on onCreate having
		// reached this line.
		delegate = new MobileFormResolver(this);
		helper = new MobileFormsDispatcher(this, 32, 64);
	}

}
