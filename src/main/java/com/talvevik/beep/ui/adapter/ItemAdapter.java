/*
 * Groups items into expiry sections for a sectioned RecyclerView list, and renders section
 * headers, item rows and an optional promotional banner. setItems buckets each item by the days
 * left until expiration into a TreeMap keyed by ItemKey. It then copies the keys and values into
 * parallel lists, which the binding methods index by section. When a banner is shown it takes
 * section 0, with a blank header and one banner row, so the binding methods subtract one from the
 * section index before reading keys or vals. Each header has a clear button that, after
 * confirmation, deletes every item in that section through the API.
 */
package com.talvevik.beep.ui.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.talvevik.beep.API;
import com.talvevik.beep.GlobalData;
import com.talvevik.beep.R;
import com.talvevik.beep.model.Item;
import com.talvevik.beep.model.TeamInfoResp;
import com.talvevik.beep.ui.EditItemActivity;
import com.talvevik.beep.ui.PaymentActivity;
import com.talvevik.beep.util.Util;
import com.facebook.drawee.view.SimpleDraweeView;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public class ItemAdapter extends SectionItemAdapter {
  /**
   * Section keys in ascending order: expired first, then warning sections, then later ones, each
   * ordered by days left. Index i matches index i of vals.
   */
  private ArrayList<ItemKey> keys;
  /**
   * Item lists per section, parallel to keys. Both stay null until setItems receives non-null
   * items and categories.
   */
  private ArrayList<List<Item>> vals;
  /**
   * Rebuilt on each setItems call. TreeMap finds keys by compareTo, so separately created ItemKeys
   * with equal color and remainingDays reach the same group even though ItemKey defines no equals.
   */
  private TreeMap<ItemKey, List<Item>> groups;

  private Activity context;

  public enum BannerType {
    NONE,
    BEEP,
    BOXHERO,
    RENEW,
  }

  /**
   * Set on each setItems call. Any value other than NONE puts a banner section in front of the
   * item sections.
   */
  private BannerType bannerType = BannerType.NONE;

  public ItemAdapter(Activity context) {
    this.context = context;
  }

  /**
   * Indexes categories by id for a lookup per item. A null list gives an empty map, and a repeated
   * id keeps the last category.
   */
  private HashMap<Integer, TeamInfoResp.Category> categoryMap(List<TeamInfoResp.Category> categories) {
    HashMap<Integer, TeamInfoResp.Category> map = new HashMap<>();
    if (categories == null) return map;

    for (TeamInfoResp.Category c : categories) {
      map.put(c.id, c);
    }
    return map;
  }

  /**
   * Section key where color 0 means expired, 1 means inside the category's warning window and 2
   * means later. Ordering by color, then by days, puts (1, 2) before (1, 3) before (2, 1).
   */
  public static class ItemKey implements Comparable<ItemKey> {
    public int color;
    public int remainingDays;

    @Override public int compareTo(ItemKey key) {
      if (this.color == key.color)
        return remainingDays - key.remainingDays;
      return color - key.color;
    }

    /**
     * Compares equal to the key setItems builds for any item with zero or fewer days left, so it
     * fetches the expired group.
     */
    static ItemKey expired() {
      ItemKey key = new ItemKey();
      key.color = 0;
      key.remainingDays = 0;
      return key;
    }
  }

  /**
   * Rebuilds the sections and refreshes the list. It must run before any rows are reported,
   * because getSectionCount returns null until vals is set.
   */
  public void setItems(List<Item> items, List<TeamInfoResp.Category> categories, BannerType bannerType) {
    this.bannerType = bannerType;

    groups = new TreeMap<>();
    HashMap<Integer, TeamInfoResp.Category> cMap = categoryMap(categories);
    // With items or categories missing, the call ends here with the new empty map, and keys and
    // vals are left as they were.
    if (items == null || categories == null) {
      notifyDataSetChanged();
      return;
    }

    DateTimeZone timezone = GlobalData.getTimeZone();
    // Today is taken in the team's time zone when one is set, otherwise in the device default, so
    // day counts follow the team's calendar.
    LocalDate today = timezone != null ? LocalDate.now(timezone) : LocalDate.now();
    for (Item item : items) {
      LocalDate date = new LocalDate(item.expiration);
      // Negative once the date has passed and 0 on the expiration day itself, so an item expiring
      // today falls into the expired section.
      int leftDays = Days.daysBetween(today, date).getDays();
      TeamInfoResp.Category category = cMap.get(item.category_id);

      ItemKey section = new ItemKey();
      // Example with push_day_offset 3: 2 days left gives (1, 2), 10 days gives (2, 10), and
      // yesterday gives (0, 0). An item whose category is not listed has no warning window.
      if (leftDays <= 0) {
        section.color = 0;
        section.remainingDays = 0;
      } else if (category != null && leftDays <= category.push_day_offset) {
        section.color = 1;
        section.remainingDays = leftDays;
      } else {
        section.color = 2;
        section.remainingDays = leftDays;
      }

      // Items with the same key share one list. The first item for a key creates that list.
      List<Item> group = groups.get(section);
      if (group == null) {
        groups.put(section, group = new ArrayList<>());
      }
      group.add(item);
    }

    // Only the expired section mixes different expiration dates, so only it is sorted, by Item's
    // natural ordering. The other sections keep input order, since all their items share one day
    // count.
    List<Item> expiredItems = groups.get(ItemKey.expired());
    if (expiredItems != null) Collections.sort(expiredItems);

    // TreeMap keySet and values iterate in the same ascending key order, which keeps the two lists
    // aligned.
    this.keys = new ArrayList<>(groups.keySet());
    this.vals = new ArrayList<>(groups.values());
    notifyDataSetChanged();
  }

  /**
   * Sends the ids as one JSON array string while a loading dialog is shown. On success it calls
   * GlobalData.load, and on failure it shows the server message. The dialog is dismissed in either
   * case.
   */
  private void deleteItems(HashSet<Integer> ids) {
    String itemIds;
    try {
      itemIds = API.mapper.writeValueAsString(ids);
    } catch (JsonProcessingException jpe) {
      jpe.printStackTrace();
      Toast.makeText(context, context.getString(R.string.main_item_data_error), Toast.LENGTH_SHORT).show();
      return;
    }
    Log.d(TAG, itemIds);

    int nItems = ids.size();
    Dialog d = Util.createLoadingDialog(context,
        String.format(context.getString(nItems == 1 ? R.string.main_item_deleting_1 : R.string.main_item_deleting_many), nItems));
    d.show();

    API.service.deleteItems(GlobalData.teamId, itemIds).enqueue(new API.APICallback<Object>() {
      @Override public void onOK(Object o) {
        GlobalData.load();
      }
      @Override public void onFAIL(String msg, String code) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
      }
      @Override public void onFINISH() {
        Util.dismissDialog(context, d);
      }
    });
  }

  private boolean showBanner() {
    return bannerType != BannerType.NONE;
  }

  /**
   * The banner section (type 0) gets an empty View as its header, so the banner has no title row.
   * Every other section gets the inflated header layout.
   */
  @Override protected SectionItemAdapter.ViewHolder onCreateSectionHolder(ViewGroup parent, int sectionViewType) {
    // sectionViewType can be only 0 or 1
    if (sectionViewType == 0) {
      View v = new View(parent.getContext());
      return new ViewHolder(v);
    } else {
      View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_section_row, parent, false);
      return new HeaderHolder(v);
    }
  }

  /**
   * Views of a section header: title text, colored dot and clear button.
   */
  public class HeaderHolder extends SectionItemAdapter.ViewHolder {
    private final TextView title;
    private final ImageView circle;
    private final ImageView clear;

    public HeaderHolder(View v) {
      super(v);

      title = v.findViewById(R.id.title);
      circle = v.findViewById(R.id.circle);
      clear = v.findViewById(R.id.clear);
    }
  }

  @Override protected void onBindSectionViewHolder(SectionItemAdapter.ViewHolder holder, int sectionIndex) {
    // The blank banner header is a plain ViewHolder, so it is left unbound.
    if (!(holder instanceof HeaderHolder)) return;
    HeaderHolder h = (HeaderHolder) holder;
    // Skips past the banner section so the index matches keys and vals. With a banner, adapter
    // section 1 reads keys.get(0).
    if (showBanner()) sectionIndex--;
    ItemKey key = keys.get(sectionIndex);
    // Expired sections show a red dot, warning sections a yellow dot and later sections a green
    // dot. The last two share the days-left title, which is singular when exactly one day remains.
    if (key.color == 0) {
      h.title.setText(context.getString(R.string.main_item_header_expired));
      h.circle.setImageDrawable(new IconDrawable(context, MaterialIcons.md_brightness_1).color(ContextCompat.getColor(context, R.color.red)).sizeDp(10));
    } else if (key.color == 1) {
      h.title.setText(String.format(
          context.getString(key.remainingDays == 1 ? R.string.main_item_header_days_left_1 : R.string.main_item_header_days_left_many),
          key.remainingDays));
      h.circle.setImageDrawable(new IconDrawable(context, MaterialIcons.md_brightness_1).color(ContextCompat.getColor(context, R.color.yellow)).sizeDp(10));
    } else {
      h.title.setText(String.format(
          context.getString(key.remainingDays == 1 ? R.string.main_item_header_days_left_1 : R.string.main_item_header_days_left_many),
          key.remainingDays));
      h.circle.setImageDrawable(new IconDrawable(context, MaterialIcons.md_brightness_1).color(ContextCompat.getColor(context, R.color.green)).sizeDp(10));
    }

    h.clear.setImageDrawable(new IconDrawable(context, MaterialIcons.md_cancel).color(0xffd8d8d8).sizeDp(30));
    // Copied into a final local for the click listener, which reads vals at click time rather than
    // at bind time.
    final int idx = sectionIndex;
    h.clear.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        final List<Item> items = vals.get(idx);
        // A set, so the confirmation count is the number of distinct ids in the section.
        final HashSet<Integer> ids = new HashSet<>();
        for (Item item : items) {
          ids.add(item.id);
        }

        int nItems = ids.size();
        new AlertDialog.Builder(context).setMessage(String.format(context.getString(
            nItems == 1 ? R.string.main_item_delete_confirm_1 : R.string.main_item_delete_confirm_many), nItems))
            .setPositiveButton(
                context.getString(R.string.delete),
                new DialogInterface.OnClickListener() {
                  @Override public void onClick(DialogInterface d, int id) {
                    // Deletion starts only after confirmation, and the list itself is not changed
                    // here.
                    deleteItems(ids);
                  }
                })
            .setNegativeButton(
                context.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                  @Override public void onClick(DialogInterface d, int id) {
                    Util.dismissDialog(context, d);
                  }
                }).show();
      }
    });
  }

  /**
   * When a banner is shown, only the first section is the banner. Its type 0 selects the empty
   * header.
   */
  @Override public int getSectionViewType(int sectionIndex) {
    if (showBanner() && sectionIndex==0) {
      return 0;
    }
    return 1;
  }

  /**
   * Item type 0 is the banner row and type 1 a normal item row, as returned by
   * getItemViewType(section, item).
   */
  @Override protected SectionItemAdapter.ViewHolder onCreateItemHolder(ViewGroup parent, int viewType) {
    if (viewType == 0) {
      View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.billing_banner, parent, false);
      return new BannerHolder(v);
    } else {
      View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row, parent, false);
      return new ItemHolder(v);
    }
  }

  /**
   * Views of the banner row, filled per banner type in onBindItemViewHolder.
   */
  public class BannerHolder extends SectionItemAdapter.ViewHolder {
    private final View background;
    private final TextView title;
    private final TextView desc;
    private final ImageView icon;

    public BannerHolder(View v) {
      super(v);

      background = v.findViewById(R.id.banner_background);
      title = v.findViewById(R.id.banner_title);
      desc = v.findViewById(R.id.banner_desc);
      icon = v.findViewById(R.id.banner_icon);
    }
  }

  public class ItemHolder extends SectionItemAdapter.ViewHolder {
    private final TextView name;
    private final TextView memo;
    private final TextView date;
    private final TextView categoryName;
    private final SimpleDraweeView item_img;
    private final TextView stock;

    ItemHolder(View v) {
      super(v);

      name = v.findViewById(R.id.item_name);
      memo = v.findViewById(R.id.memo);
      date = v.findViewById(R.id.date);
      categoryName = v.findViewById(R.id.category);
      item_img = v.findViewById(R.id.item_img);
      stock = v.findViewById(R.id.stock);
    }
  }

  @Override protected void onBindItemViewHolder(SectionItemAdapter.ViewHolder holder, int sectionIndex, int itemIndex) {
    // Adjusted before the holder check. For the banner row the index becomes -1, but it is not
    // used in that branch.
    if (showBanner()) sectionIndex--;
    if (holder instanceof ItemHolder) {
      final Item item = vals.get(sectionIndex).get(itemIndex);
      if (item == null) return;

      ItemHolder h = (ItemHolder) holder;
      // The listener is set on every bind, so a reused row opens the item it now shows, passing
      // that item's id under the item-id extra.
      h.itemView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          Intent i = new Intent(context, EditItemActivity.class);
          i.putExtra("item-id", item.id);
          context.startActivity(i);
        }
      });
      h.name.setText(item.name);

      // With no memo text, the barcode is shown in its place.
      if (item.memo == null || item.memo.isEmpty()) {
        h.memo.setText(item.barcode);
      } else {
        h.memo.setText(item.memo);
      }
      h.date.setText(Util.localizedDateFormat(item.expiration));
      h.categoryName.setText(item.category_name);

      Util.setClickableImage(context, h.item_img, 50, item.photo_url);
      // Visibility is set in both branches because holders are reused. A row without a quantity
      // must hide a stock label that an earlier item left visible.
      if (item.quantity == null) {
        h.stock.setVisibility(View.GONE);
      } else {
        h.stock.setVisibility(View.VISIBLE);
        h.stock.setText(context.getString(R.string.main_item_stock, item.quantity));
      }
    } else if (holder instanceof BannerHolder) {
      BannerHolder h = (BannerHolder) holder;
      // With NONE there is no banner section, so that case changes nothing.
      switch (bannerType) {
        case BEEP:
          h.background.setBackgroundColor(ContextCompat.getColor(context, R.color.bannerBeep));
          h.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.banner_beep));
          h.title.setText(context.getString(R.string.main_banner_beep_title));
          h.desc.setText(context.getString(R.string.main_banner_beep_desc));
          break;
        case BOXHERO:
          h.background.setBackgroundColor(ContextCompat.getColor(context, R.color.bannerBoxHero));
          h.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.banner_boxhero));
          h.title.setText(context.getString(R.string.main_banner_boxhero_title));
          h.desc.setText(context.getString(R.string.main_banner_boxhero_desc));
          break;
        case RENEW:
          h.background.setBackgroundColor(ContextCompat.getColor(context, R.color.bannerRenew));
          h.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.banner_beep));
          h.title.setText(context.getString(R.string.main_banner_renew_title));
          h.desc.setText(context.getString(R.string.main_banner_renew_desc));
          break;
        case NONE:
          break;
      }

      // Reads bannerType at tap time: BEEP and RENEW open PaymentActivity, the third type opens a
      // fixed web address through an ACTION_VIEW intent, and NONE does nothing.
      h.itemView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          switch (bannerType) {
            case BEEP:
            case RENEW:
              context.startActivity(new Intent(context, PaymentActivity.class));
              break;
            case BOXHERO:
              Intent intent = new Intent(Intent.ACTION_VIEW);
              intent.setData(Uri.parse("https://redirect.appmetrica.yandex.com/serve/675379075803545473"));
              context.startActivity(intent);
              break;
          }
        }
      });
    }
  }

  /**
   * Counts per adapter section. With a banner, the list starts with 1 and then gives each group's
   * size, so groups of 3 and 2 give [1, 3, 2]. Returns null before setItems has built vals.
   */
  @Override public List<Integer> getSectionCount() {
    if (vals == null) return null;

    ArrayList<Integer> counts = new ArrayList<>();
    if (showBanner()) {
      counts.add(1);
    }
    for (List<Item> items : vals) {
      counts.add(items.size());
    }
    return counts;
  }

  /**
   * Only the single row of the banner section is type 0; every other item row is type 1.
   */
  @Override public int getItemViewType(int sectionIndex, int itemIndex) {
    if (showBanner() && sectionIndex==0 && itemIndex==0) {
      return 0;
    }
    return 1;
  }
}
