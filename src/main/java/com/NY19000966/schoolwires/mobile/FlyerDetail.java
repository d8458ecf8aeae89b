package com.NY19000966.schoolwires.mobile;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import net.dorrilin.common.PDFViewer;

/**
 * One flyer (a stream FLYER tap or a row of Flyers): the pages of its PDF ("pdfUrl"), with its
 * web site ("websiteUrl") and registration ("registrationUrl") links in the action bar. A link to
 * a PDF opens in PDFViewer, any other in the browser, as the stream's flyer links do.
 */
public class FlyerDetail extends PDFViewer {

    @Override
    protected String getPdfUrl() {
        return getIntent().getStringExtra("pdfUrl");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        if (PLUtil.validateString(getIntent().getStringExtra("websiteUrl"))) {
            menu.add(Menu.NONE, R.id.flyer_website_item, Menu.NONE, R.string.flyer_website)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        if (PLUtil.validateString(getIntent().getStringExtra("registrationUrl"))) {
            menu.add(Menu.NONE, R.id.flyer_register_item, Menu.NONE, R.string.flyer_register)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.flyer_website_item) {
            openLink(getIntent().getStringExtra("websiteUrl"));
            return true;
        } else if (item.getItemId() == R.id.flyer_register_item) {
            openLink(getIntent().getStringExtra("registrationUrl"));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openLink(String link) {
        if (link.endsWith(".pdf")) {
            Intent intent = new Intent(this, PDFViewer.class);
            intent.putExtra("url", link);
            startActivity(intent);
        } else {
            PLUtil.visitWebsite(link, this);
        }
    }
}
