/*
 * Binds a list of RecordingInfo to rows, each with a checkbox, plus one optional highlighted row.
 * Checked rows are Integer positions in a list the caller passes in and keeps, so toggles here
 * change the caller's list directly, and each toggle notifies the listener. setSelectedPosition
 * sets the highlighted position and setData clears it. release drops every reference, and setData
 * restores only the two lists.
 */
package com.torridex.audiorecorder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class RecordingListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater = null;
    private OnSelectionChangedListener listener;
    private List<RecordingInfo> items = null;
    /**
     * Holds positions rather than ids, so it only stays meaningful while items keeps its order.
     */
    private List<Integer> selectedItems = null;
    /**
     * -1 matches no row, because positions start at 0.
     */
    private int selectedPosition = -1;

    private class ViewHolder{
        public ImageView checkView;
        public TextView nameView;
        public TextView durationView;
        public TextView sizeView;
    }

    public interface OnSelectionChangedListener{
        void onSelectionChanged();
    }

    public RecordingListAdapter(OnSelectionChangedListener listener, Context context, List<RecordingInfo> items, List<Integer> selectedItems){
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.context = context;
        this.items = items;
        this.selectedItems = selectedItems;
        this.selectedPosition = -1;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder tag;
        if(convertView == null){
            convertView = inflater.inflate(R.layout.recording_list_item, null);
            tag = new ViewHolder();
            tag.checkView = ((ImageView) convertView.findViewById(R.id.ivIsSelected));
            // The listener is attached once per inflated row and reads the position from the tag
            // on each click, because a recycled row is rebound to other positions.
            tag.checkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer position = (Integer) v.getTag();
                    // Ignores a stale tag left on a row after the list shrank.
                    if((position < 0) || (position >= items.size()))
                        return;
                    // indexOf matches the Integer by value, and remove(int) then removes at that
                    // index; e.g. with [4, 1], clicking row 1 gives index 1 and leaves [4].
                    int check = RecordingListAdapter.this.selectedItems.indexOf(position);
                    if (check >= 0) {
                        RecordingListAdapter.this.selectedItems.remove(check);
                        ((ImageView) v).setImageResource(R.drawable.checkbox_not);
                    } else {
                        // A position is added only when absent, so clicks never create duplicates.
                        RecordingListAdapter.this.selectedItems.add(position);
                        ((ImageView) v).setImageResource(R.drawable.checkbox_checked);
                    }
                    listener.onSelectionChanged();
                }
            });
            tag.nameView = ((TextView) convertView.findViewById(R.id.tvItem));
            tag.durationView =  ((TextView) convertView.findViewById(R.id.tvDuration));
            tag.sizeView = ((TextView) convertView.findViewById(R.id.tvSize));
            convertView.setTag(tag);

        } else {
            tag = ((ViewHolder) convertView.getTag());
        }

        // For a position past the end, the view is returned without being bound.
        if(position < this.items.size()){
            tag.checkView.setTag(position);
            RecordingInfo item = this.items.get(position);
            tag.nameView.setText(item.getFileName());

            String duration = this.context.getString(R.string.lblDuration) + FormatUtils.formatDuration(item.getDuration());
            tag.durationView.setText(duration);

            String size = this.context.getString(R.string.lblSize) + FormatUtils.formatFileSize(item.getFileSize());
            tag.sizeView.setText(size);

            // contains boxes the position and compares by value.
            int checked = this.selectedItems.contains(position) ? R.drawable.checkbox_checked : R.drawable.checkbox_not;
            tag.checkView.setImageResource(checked);

            // The selected row uses its own colour; other rows use the item selector.
            convertView.setBackgroundResource(selectedPosition == position ? R.color.list_item_selected : R.drawable.item_selector);
        }
        return convertView;
    }

    /**
     * After this, setData can restore the lists but not the context, inflater or listener, so new
     * rows cannot be built.
     */
    public void release(){
        this.selectedItems = null;
        this.items = null;
        this.inflater = null;
        this.context = null;
        this.listener = null;
        this.selectedPosition = -1;
    }

    /**
     * The caller's lists are used as given, so later changes the caller makes to them appear on
     * the next redraw.
     */
    public void setData(List<RecordingInfo> items, List<Integer> selectedItems){
        this.selectedItems = selectedItems;
        this.items = items;
        selectedPosition = -1;
        super.notifyDataSetChanged();
    }

    public void selectAll(boolean selectAll){
        // With no lists or no items the selection is left as it was; e.g. old positions stay in
        // selectedItems when items is empty.
        if ((this.items == null) || (this.selectedItems == null)) {
            return;
        }

        if(this.items.size() == 0){
            return;
        }

        // Clearing first means true yields exactly 0 to size-1 with no duplicates, and false
        // leaves nothing selected.
        this.selectedItems.clear();
        if(selectAll){
            for (int i = 0; i < this.items.size(); i++)
                selectedItems.add(i);
        }
        super.notifyDataSetChanged();
    }

    public void setSelectedPosition(int position){
        // Highlights one row; passing -1 removes the highlight.
        this.selectedPosition = position;
        notifyDataSetChanged();
    }
}
