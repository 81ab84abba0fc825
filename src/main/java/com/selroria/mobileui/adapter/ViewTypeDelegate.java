package com.selroria.mobileui.adapter;

/**
 * 多样式view代理
 *
 */
public interface ViewTypeDelegate<T> {

  /**
   * <p>Indicates how many types of views the adapter can load.</p>
   * <p><code>viewTypeCount</code> has to return at least {@code 1}</p>
   *
   * @return A positive integer representing the number of different type of views
   * your adapter is able to display.
   */
  int getViewTypeCount();

  /**
   * <p>Indicates the view type used by the adapter to display the data at the
   * specified position.</p>
   * <p><code>viewType<code> has to return at least 0</p>
   *
   * @param position Position of the item whose data we want from the adapter
   * @return Integer representing the type of the view.
   */
  int getItemViewType(int position,T item);


  /**
   * Returns the layout to inflate for the data item
   *
   * @param position The current position of the item in the adapter's dataset
   * @param item     The data item
   * @return The layout resource ID that will be inflated for the item
   */
  int getLayoutId(int position, T item);

}
