/*
 * Shows a list of MessageModel records as rows of the list_message layout. getView inflates a row
 * only when no recycled view is passed in. It caches the row's six TextViews in a ViewHolder
 * stored as the view's tag, then fills them from the record at that position. The three dates go
 * through ModelHelper.getDateString, repeat and interval go through String.valueOf, and every
 * field gets the font loaded once in the constructor.
 */
package elvenia.pash.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import elvenia.pash.R;
import elvenia.pash.helper.ModelHelper;
import elvenia.pash.model.MessageModel;

public class MessageAdapter extends BaseAdapter {

    private Activity activity;
    private Context mContext;
    /**
     * Kept by reference, not copied, so getCount and getView see whatever the caller's list holds
     * at the time.
     */
    private ArrayList<MessageModel> data;
    /**
     * Static, so each new adapter replaces the inflater that all instances share.
     */
    private static LayoutInflater inflater = null;
    MessageModel tempValues = null;
    Typeface custom_font;

    public MessageAdapter(Activity context, ArrayList<MessageModel> MessageModels) {
        mContext = context;
        activity = context;
        data = MessageModels;
        // Loaded once per adapter and reused for every field of every row, rather than read from
        // assets on each getView.
        custom_font = Typeface.createFromAsset(mContext.getAssets(), "fonts/gillsansmt.ttf");
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so ids do not tell rows apart.
        return 0;
    }

    public static class ViewHolder {
        public TextView titleName;
        public TextView titleDate;
        public TextView titleReceived;
        public TextView titlePlay;
        public TextView titleRepeat;
        public TextView titleInterval;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        ViewHolder holder;

        // A null convertView means no recycled row is available; a recycled row already carries
        // its holder in the tag, which avoids repeated findViewById lookups.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.list_message, null);

            holder = new ViewHolder();
            holder.titleName = vi.findViewById(R.id.titleName);
            holder.titleDate = vi.findViewById(R.id.titleDate);
            holder.titleReceived = vi.findViewById(R.id.titleReceived);
            holder.titlePlay = vi.findViewById(R.id.titlePlay);
            holder.titleRepeat = vi.findViewById(R.id.titleRepeat);
            holder.titleInterval = vi.findViewById(R.id.titleInterval);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        if (data.size() > 0) {
            tempValues = data.get(position);
            // getDateString turns a null date into an empty string, so a missing date leaves its
            // field blank; a set one shows as, for example, 03-May-2016 12:05 am.
            ModelHelper modelHelper = new ModelHelper();


            holder.titleName.setText(tempValues.getMessageName());
            holder.titleName.setTypeface(custom_font);

            holder.titleDate.setText(modelHelper.getDateString(tempValues.getMessageDate()));
            holder.titleDate.setTypeface(custom_font);

            holder.titleReceived.setText(modelHelper.getDateString(tempValues.getMessageReceivedDate()));
            holder.titleReceived.setTypeface(custom_font);

            holder.titlePlay.setText(modelHelper.getDateString(tempValues.getMessagePlayDate()));
            holder.titlePlay.setTypeface(custom_font);

            holder.titleRepeat.setText(String.valueOf(tempValues.getMessageRepeat()));
            holder.titleRepeat.setTypeface(custom_font);

            holder.titleInterval.setText(String.valueOf(tempValues.getMessageInterval()));
            holder.titleInterval.setTypeface(custom_font);
        }

        return vi;
    }

}
