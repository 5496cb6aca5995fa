/*
 * Shows the device's phone-number rows grouped under section headers, lets the user tick rows, and
 * sends an SMS invite to the ticked numbers. Once READ_CONTACTS is held, a CursorLoader queries
 * the phone rows, and onLoadFinished hands the cursor to loadCursorToData. That method reads one
 * row per posted message into data, keyed by Util.getFirstChar of the name. updateFilter then
 * derives filteredData and filteredHeaders from data and the search query, and ItemAdapter reads
 * only those filtered fields. The filtered maps hold the same Contact objects as data, so a tick
 * made while a search is active is still seen by getChecked, which scans data.
 */
package com.talvevik.beep.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvevik.beep.API;
import com.talvevik.beep.GlobalData;
import com.talvevik.beep.R;
import com.talvevik.beep.model.InviteResp;
import com.talvevik.beep.ui.adapter.SectionItemAdapter;
import com.talvevik.beep.util.Util;
import com.facebook.drawee.view.SimpleDraweeView;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ContactListActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {
  /**
   * Request code for the contacts permission prompt; onRequestPermissionsResult compares against
   * it to pick out its own result.
   */
  public static final int RC_READ_PERM = 8000;

  private ItemAdapter adapter;

  /**
   * One phone row from the provider, so a contact with two numbers becomes two Contact objects
   * with the same lookup-key id; check is the selection flag flipped by tapping the row.
   */
  static class Contact {
    public String id;
    public String name;
    public String phone;
    public boolean check;
    public String photo;
  }

  /**
   * Current search text, null until the SearchView first reports a change.
   */
  private String query;
  /**
   * Cursor being drained across posted runs; onLoaderReset sets it to null, which makes a pending
   * run stop.
   */
  private Cursor cursor;
  /**
   * All rows grouped by first-character key, rebuilt on each onLoadFinished and set to null by
   * onLoaderReset.
   */
  private HashMap<String, List<Contact>> data;
  /**
   * What the adapter shows: the very same map as data when there is no query, otherwise a new map
   * holding only the matching contacts.
   */
  private HashMap<String, List<Contact>> filteredData;
  /**
   * Sorted keys of data, rebuilt after every row read.
   */
  private List<String> headers;
  /**
   * Sorted keys of filteredData giving the section order; getSectionCount and both bind methods
   * index by this list, so they stay aligned.
   */
  private List<String> filteredHeaders;
  /**
   * Null until the menu is inflated, which is why updateSendButton checks it first.
   */
  private MenuItem sendItem;

  /**
   * Columns read per phone row; loadCursorToData finds each by name with getColumnIndex, so the
   * order here does not matter.
   */
  private static final String[] PROJECTION = new String[] {
      ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME,
      ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.contact_list);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    Util.setBackButtonActionBar(this, getSupportActionBar(), getString(R.string.contact_toolbar_titile));

    adapter = new ItemAdapter();
    RecyclerView rv = findViewById(R.id.recyclerview);
    rv.setLayoutManager(new LinearLayoutManager(this));
    rv.setAdapter(adapter);

    // The loader starts here only if the permission is already held; otherwise
    // onRequestPermissionsResult starts it after the user grants it.
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
      getSupportLoaderManager().initLoader(0, null, this);
    } else {
      ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.READ_CONTACTS},
          RC_READ_PERM);
    }

    // An empty map lets getChecked and updateFilter run before the loader delivers anything.
    data = new HashMap<>();
    headers = null;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == RC_READ_PERM) {
      // grantResults can be empty when the prompt is interrupted, so the length is checked before
      // index 0 is read.
      if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        getSupportLoaderManager().initLoader(0, null, this);
      } else {
        Toast.makeText(this, getString(R.string.contact_need_contact_permission), Toast.LENGTH_SHORT).show();
      }
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  private SearchView searchView;
  @SuppressWarnings("ConstantConditions")
  @Override
  public boolean onCreateOptionsMenu(Menu m) {
    getMenuInflater().inflate(R.menu.contact, m);

    MenuItem searchItem = m.findItem(R.id.menu_search);
    searchView = (SearchView) searchItem.getActionView();
    searchView.setQueryHint(getString(R.string.contact_search_hint));
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String query) {
        searchItem.collapseActionView();
        return false;
      }

      @Override
      public boolean onQueryTextChange(String query) {
        ContactListActivity.this.query = query;
        updateFilter();
        return false;
      }
    });

    // The send item is enabled only while at least one contact is ticked; it is set here because
    // ticks can exist before the menu is built.
    sendItem = m.findItem(R.id.send);
    updateSendButton();
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return true;

      case R.id.send:
        // The send action goes ahead only with at least one ticked number, so no invite link is
        // requested for an empty selection.
        if (getChecked().size() > 0) {
          genInvitation();
        }
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    findViewById(R.id.loading).setVisibility(View.VISIBLE);
    return new CursorLoader(this, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
        PROJECTION,
        null,
        null,
        null
    );
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    // Drops the previous grouping so rows from an earlier cursor are not added twice; filteredData
    // keeps its old contents until updateFilter runs at the end of the cursor.
    data = new HashMap<>();
    headers = null;

    this.cursor = cursor;
    // A redelivered cursor, as after a rotation, has already been read to its end.
    cursor.moveToPosition(-1);
    loadCursorToData();
    adapter.notifyDataSetChanged();
  }

  private void loadCursorToData() {
    Handler h = new Handler();
    // Each posted run reads a single row and then posts the next, so the main thread handles other
    // messages between rows instead of blocking for the whole cursor. The loader owns the cursor
    // and closes it.
    h.post(new Runnable() {
      @Override
      public void run() {
        // The loader may reset or close the cursor between posted runs, so each run checks before
        // reading.
        if (ContactListActivity.this.cursor == null || ContactListActivity.this.cursor.isClosed()) return;

        if (ContactListActivity.this.cursor.moveToNext()) {
          // Column indices are looked up again on every row rather than once per cursor.
          int lookupColumn = ContactListActivity.this.cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
          int nameColumn = ContactListActivity.this.cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
          int numberColumn = ContactListActivity.this.cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
          int photoColumn = ContactListActivity.this.cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);
          Contact contact = new Contact();
          contact.id = cursor.getString(lookupColumn);
          contact.name = cursor.getString(nameColumn);
          contact.phone = cursor.getString(numberColumn);
          contact.photo = cursor.getString(photoColumn);

          // Contacts whose names give the same key share one section list, created on first use.
          String fch = Util.getFirstChar(contact.name);
          List<Contact> row;
          if (ContactListActivity.this.data.containsKey(fch)) {
            row = ContactListActivity.this.data.get(fch);
          } else {
            row = new ArrayList<>();
            ContactListActivity.this.data.put(fch, row);
          }
          row.add(contact);

          // The header list is rebuilt and re-sorted after every row, so that work grows with the
          // number of distinct keys.
          ContactListActivity.this.headers = new ArrayList<>(ContactListActivity.this.data.keySet());
          Collections.sort(ContactListActivity.this.headers);

          // Posts the next row instead of looping; new Handler() binds to the calling thread's
          // looper, which is the main thread here.
          loadCursorToData();
        } else {
          // At the end of the cursor the filter is applied once to the full data, the list is
          // refreshed and the spinner is hidden.
          updateFilter();
          adapter.notifyDataSetChanged();
          findViewById(R.id.loading).setVisibility(View.GONE);
        }
      }
    });
  }

  /**
   * With no query, filteredData is data itself and only the headers are copied and sorted.
   * Otherwise each contact is kept on a case-sensitive substring match on name or phone, for
   * example query "55" keeps phone "555 0100", and it is regrouped under the same first-character
   * key.
   */
  private void updateFilter() {
    if (query == null || query.isEmpty()) {
      filteredData = data;
      filteredHeaders = new ArrayList<>(data.keySet());
      Collections.sort(filteredHeaders);
    } else {
      filteredData = new HashMap<>();
      for (String fch : data.keySet()) {
        for (Contact contact : data.get(fch)) {
          if ((contact.name != null && contact.name.contains(query)) || contact.phone.contains(query)) {
            String fch2 = Util.getFirstChar(contact.name);
            List<Contact> row;
            if (filteredData.containsKey(fch2)) {
              row = filteredData.get(fch2);
            } else {
              row = new ArrayList<>();
              filteredData.put(fch2, row);
            }
            row.add(contact);
          }
        }
      }
      filteredHeaders = new ArrayList<>(filteredData.keySet());
      Collections.sort(filteredHeaders);
    }
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    cursor = null;
    data = null;
    headers = null;
    adapter.notifyDataSetChanged();
  }

  /**
   * Shows a loading dialog and asks the server for an invite for GlobalData.teamId. On success it
   * records a metrics event and opens the SMS composer with resp.msg as the body; on failure it
   * shows the server message; onFINISH dismisses the dialog.
   */
  private void genInvitation() {
    final Dialog dialog = Util.createLoadingDialog(this, getString(R.string.contact_generating_link));
    dialog.show();
    API.service
        .inviteMember(GlobalData.teamId)
        .enqueue(new API.APICallback<InviteResp>() {
          @Override
          public void onOK(InviteResp resp) {
            YandexMetrica.reportEvent("gen_invite_link");
            sendSelected(resp.msg);
          }

          @Override
          public void onFAIL(String message, String detail) {
            Toast.makeText(ContactListActivity.this, message, Toast.LENGTH_SHORT).show();
          }

          @Override
          public void onFINISH() {
            Util.dismissDialog(ContactListActivity.this, dialog);
          }
        });
  }

  /**
   * Called after each tick and when the menu is created, so the send item follows the current
   * selection.
   */
  private void updateSendButton() {
    if (sendItem != null) {
      sendItem.setEnabled(getChecked().size() > 0);
    }
  }

  /**
   * Collects the phones of ticked contacts from the full data, not the filtered view, so ticks
   * hidden by a search still count; the order follows HashMap iteration, and the list is empty
   * when data is null.
   */
  private List<String> getChecked() {
    List<String> checked = new ArrayList<>();
    if (data != null) {
      for (String fch : data.keySet()) {
        for (Contact c : data.get(fch)) {
          if (c.check) {
            checked.add(c.phone);
          }
        }
      }
    }
    return checked;
  }

  /**
   * Numbers are joined with semicolons into one smsto URI, e.g. "smsto:5550100;5550101", and the
   * invite text goes in the sms_body extra.
   */
  private void sendSelected(String message) {
    String recipients = TextUtils.join( ";", getChecked());

    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + recipients));
    intent.putExtra( "sms_body", message);
    startActivity(intent);
  }

  /**
   * Holder for a section header row; only its title is set when bound.
   */
  public static class SectionViewHolder extends SectionItemAdapter.ViewHolder {
    private final TextView title;
    private final View upperMargin;

    public SectionViewHolder(View v) {
      super(v);
      title = v.findViewById(R.id.title);
      upperMargin = v.findViewById(R.id.upper_margin);
    }
  }

  /**
   * Holder for one contact row: name, number, tick icon and thumbnail.
   */
  public static class RowViewHolder extends SectionItemAdapter.ViewHolder {
    private final TextView name;
    private final TextView phone;
    private final View bottomLine;
    private final ImageView check;
    private final SimpleDraweeView profile_img;

    public RowViewHolder(View v) {
      super(v);
      name = v.findViewById(R.id.name);
      phone = v.findViewById(R.id.phone);
      bottomLine = v.findViewById(R.id.bottom_line);
      check = v.findViewById(R.id.check);
      profile_img = v.findViewById(R.id.profile_img);
    }
  }

  /**
   * Sections come from filteredHeaders and rows from the matching filteredData lists; section
   * views use type 0 and rows use type 1.
   */
  public class ItemAdapter extends SectionItemAdapter {
    @Override
    protected ViewHolder onCreateSectionHolder(ViewGroup parent, int viewType) {
      return new SectionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_section_row, parent, false));
    }

    @Override
    protected void onBindSectionViewHolder(ViewHolder holder, int position) {
      SectionViewHolder vh = (SectionViewHolder) holder;
      String header = filteredHeaders.get(position);
      vh.title.setText(header);
    }

    @Override
    public int getSectionViewType(int section) {
      return 0;
    }

    @Override
    protected ViewHolder onCreateItemHolder(ViewGroup parent, int viewType) {
      return new RowViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_row, parent, false));
    }

    @Override
    protected void onBindItemViewHolder(ViewHolder holder, int section, int row) {
      // filteredData stays null until the first updateFilter, so binding is skipped before then.
      if (filteredData == null) return;

      String header = filteredHeaders.get(section);
      // The row index is relative to its section, so the header at that section index finds the
      // list.
      final Contact contact = filteredData.get(header).get(row);
      RowViewHolder vh = (RowViewHolder) holder;
      vh.name.setText(contact.name);
      vh.phone.setText(contact.phone);

      int color;
      // A ticked row draws the check icon in the primary colour, an unticked one in gray.
      if (contact.check) {
        color = ContextCompat.getColor(ContactListActivity.this, R.color.colorPrimary);
      } else {
        color = ContextCompat.getColor(ContactListActivity.this, R.color.gray4);
      }
      vh.check.setImageDrawable(new IconDrawable(ContactListActivity.this, MaterialIcons.md_check_circle)
          .color(color).sizeDp(50));
      Util.setClickableImage(ContactListActivity.this, vh.profile_img, 50, contact.photo);

      // Flips the flag on the shared Contact object, so the tick also reaches data, then updates
      // the send item and redraws every row so the icon colour changes.
      vh.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          contact.check = !contact.check;
          updateSendButton();
          ItemAdapter.this.notifyDataSetChanged();
        }
      });
    }

    @Override
    public List<Integer> getSectionCount() {
      // With no headers yet, the list is empty, so the adapter shows no sections.
      List<Integer> result = new ArrayList<>();
      if (filteredHeaders != null) {
        for (String hd : filteredHeaders) {
          result.add(filteredData.get(hd).size());
        }
      }
      return result;
    }

    @Override
    public int getItemViewType(int section, int row) {
      return 1;
    }
  }
}
