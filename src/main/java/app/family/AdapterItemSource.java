/*
 * Presents a RecyclerView adapter as an IdList by forwarding each call, boxing getItemId's long
 * into a Long, with nothing cached.
 */
package app.family;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.client.source.IdList;

public class AdapterItemSource implements IdList {

  private final RecyclerView.Adapter adapter;

  public AdapterItemSource(RecyclerView.Adapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public Long getIdAt(int index) {
    return adapter.getItemId(index);
  }

  @Override
  public int getCount() {
    return adapter.getItemCount();
  }
}
