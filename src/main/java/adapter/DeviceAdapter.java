/*
 * Feeds a ListView with one row per entry of the device list, which the adapter keeps by reference
 * rather than copying, so code that changes that list must call notifyDataSetChanged afterwards.
 * Each row shows the tag name and a battery text. Taps on the row and on its unbind button go to
 * the two listeners with the row's position.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baichuang.bean.DeviceListBean;
import com.baichuang.bletracker.R;

import java.util.List;

/**
 * A row per tag: its name, its battery level and an Unbind button.
 */
public class DeviceAdapter extends BaseAdapter {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    private final Context context;
    private final List<DeviceListBean> devices;
    private final ItemClickListener itemClickListener;
    private final ItemClickListener unbindClickListener;

    public DeviceAdapter(Context context, List<DeviceListBean> devices, ItemClickListener itemClickListener,
                         ItemClickListener unbindClickListener) {
        this.context = context;
        this.devices = devices;
        this.itemClickListener = itemClickListener;
        this.unbindClickListener = unbindClickListener;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public DeviceListBean getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, because its texts and both click listeners are
        // overwritten below.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_device, parent, false);
        DeviceListBean bean = devices.get(position);
        ((TextView) row.findViewById(R.id.tv_name)).setText(bean.getTagName());
        // A tag with no stored battery level shows "--" in the battery string instead of null.
        String eq = bean.getEq() == null ? "--" : bean.getEq();
        ((TextView) row.findViewById(R.id.tv_eq)).setText(context.getString(R.string.battery, eq));
        // Listeners are set again on every bind because a recycled row still carries the lambda
        // for the position it showed before.
        row.setOnClickListener(v -> itemClickListener.onItemClick(position));
        row.findViewById(R.id.btn_unbind).setOnClickListener(v -> unbindClickListener.onItemClick(position));
        return row;
    }
}
