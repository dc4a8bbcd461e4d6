/*
 * Converts message dates between Date values and text and maps MessageModel records to and from
 * JSON. getDate reads dates and getDateString writes them. getMessageModels and
 * MessageModelListToJson load and save the whole history array, using getMessageModel and
 * MessageModelToJson for each record. Many methods catch exceptions and return null, an empty
 * string or an empty list instead, so callers must check for those results.
 */
package elvenia.pash.helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import elvenia.pash.model.MessageModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelHelper {

    public String formatDate = "dd-MMM-yyyy";
    public String formatTime = formatDate+" hh:mm tt";

    /**
     * Indexed by Date.getMonth(), which counts from 0, so index 0 is Jan and index 11 is Dec.
     */
    public String[] month = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    public static Date JsonDateToDate(String jsonDate) {
        Date date = null;
        try {
            // Strips the /Date(ms)/ wrapper, so /Date(1464224067000+0200)/ becomes 1464224067000
            // milliseconds since the epoch. No other offset is removed: /Date(123-0500)/ leaves
            // 123-0500, parseLong fails, and the method returns null, as it does for null or plain
            // text.
            String json = jsonDate.replace("/Date(", "").replace("+0200)/", "").replace(")/", "");
            long time = Long.parseLong(json);
            date = new Date(time);
        } catch (Exception ex) {

        }
        return date;
    }

    public static Date StringToDate(String dateString, String sformat) {
        // An unparseable string yields null, but an invalid pattern makes this constructor throw
        // outside the try, so the exception reaches the caller.
        SimpleDateFormat format = new SimpleDateFormat(sformat);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = format.parse(dateString);
        } catch (Exception ex) {

        }
        return date;
    }

    public Date getUTCdatetime() {
        // Formats the current time in UTC, then reads that text back through getDate.
        String utcTime = getUTCdatetimeAsString();
        Date date = getDate(utcTime, formatTime);
        return date;
    }

    public String getUTCdatetimeAsString() {
        String s = "";
        try {

            // aa prints the AM/PM marker of the default locale, and MMM prints the month name of
            // the default locale.
            final String dateFormat =  formatDate + " hh:mm aa";

            final SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);

            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            s = sdf.format(new Date());
        } catch (Exception ex) {

        }
        return s;
    }

    public String getUTCdatetimeAsString(Date date) {
        final SimpleDateFormat sdf = new SimpleDateFormat(formatTime);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String utcTime = sdf.format(date);

        return utcTime;
    }

    public String getTimeZonedatetimeAsString(Date date) {
        String s = "";
        try {

            // getDateString writes the wall-clock time in the device's zone. Parsing that text as
            // GMT and formatting it again shifts the time by the zone offset, so 10:00 am in a
            // UTC+2 zone becomes 12:00 pm. Any parse failure returns an empty string.
            final String utcTime = getDateString(date);

            final String dateFormat =  formatDate + " hh:mm aa";
            final SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            sdf.setCalendar(calendar);
            Date myDate = sdf.parse(utcTime);
            s = getDateString(myDate);
        } catch (Exception ex) {

        }
        return s;
    }


    public Date getDate(String value, String format) {
        Date date = null;
        try {
            // Tries the /Date(ms)/ form first, then the given pattern in UTC. Only if StringToDate
            // throws does it fall back to Date(String) on the raw text.
            date = JsonDateToDate(value);
        } catch (Exception ex) {

        }
        if (date == null) {
            try {
                date = StringToDate(value, format);
            } catch (Exception ex) {
                //Thu May 26 00:54:27 GMT 2016
                String s = value;
                // An hour of 00 marked AM is rewritten as 12, so 26-May-2016 00:30 AM becomes
                // 26-May-2016 12:30 AM. replace changes every 00: in the text, and indexOf must
                // find 00: after the first character.
                if (s.indexOf("00:")>0 && (s.indexOf("AM")>0 || s.indexOf("am")>0)) {
                    s = s.replace("00:","12:");
                }
                date = new Date(s) ;

            }
        }
        return date;
    }

    public String getDateString(Date date) {
        String s = "";
        if (date != null) {
            // Deprecated Date getters read the fields in the default time zone. Hour 0 becomes 12
            // am, 12 stays 12 pm, and 13-23 become 1-11 pm; hour 0, minute 5 on 3 May 2016 gives
            // 03-May-2016 12:05 am.
            int hour = date.getHours();
            int mins = date.getMinutes();

            String tt = hour>=12?"pm":"am";
            hour=hour>12?hour-12:(hour==0?12:hour);


            String strDate = date.getDate()>9 ? String.valueOf(date.getDate()) : "0"+date.getDate();
            String strHour = hour>9 ? String.valueOf(hour) : "0"+hour;
            String strMins = mins>9 ? String.valueOf(mins) : "0"+mins;

            s = strDate + "-" + month[date.getMonth()] + "-" + (1900 + date.getYear()) + " " + strHour + ":" + strMins + " " + tt;
        }
        return s;
    }
    /**
     * Builds the same text from separate fields; month counts from 0 and must be 0-11, and year is
     * written as given.
     */
    public String getDateString(int date,int month,int year,int hour,int mins) {
        String s = "";
        String[] month1 = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

            String tt = hour>=12?"pm":"am";
            hour=hour>12?hour-12:(hour==0?12:hour);


            String strDate = date>9 ? String.valueOf(date) : "0"+date;
            String strHour = hour>9 ? String.valueOf(hour) : "0"+hour;
            String strMins = mins>9 ? String.valueOf(mins) : "0"+mins;

            s = strDate + "-" + month1[month] + "-" + year + " " + strHour + ":" + strMins + " " + tt;

        return s;
    }

    public String getDateOnlyString(Date date) {
        String s = "";
        if (date != null) {
            date.getHours();
            // Gives the day-month-year part of getDateString without the time, for example
            // 03-May-2016.
            String strDate = date.getDate()>9 ? String.valueOf(date.getDate()) : "0"+date.getDate();
            s = strDate + "-" + month[date.getMonth()] + "-" + (1900 + date.getYear());
        }
        return s;
    }

    public String getJsonValue(String jsonKey, JSONObject jsonObject) {
        try {
            // A missing key, a JSON null or the text null all give an empty string, which callers
            // treat as unset.
            if (jsonObject.has(jsonKey) && !jsonObject.get(jsonKey).toString().equals("null")) {
                return jsonObject.get(jsonKey).toString();
            }
        } catch (JSONException e) {
        }
        return "";
    }

    public String getJsonValue(String jsonKey, String jsonString) {
        try {
            // Unparseable JSON text also gives an empty string.
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.has(jsonKey) && !jsonObject.get(jsonKey).toString().equals("null")) {
                return jsonObject.get(jsonKey).toString();
            }
        } catch (JSONException e) {
        }
        return "";
    }

    public ArrayList<MessageModel> getMessageModels(String data) {

        ArrayList<MessageModel> MessageModels = new ArrayList<>();

        // Empty text, [] and [{}] go straight to an empty list. Entries for which getMessageModel
        // returns null are skipped, and an error partway through keeps the entries already added.
        if (!data.isEmpty() && !data.equals("[]") && !data.equals("[{}]")) {
            try {
                JSONArray jsonArray = new JSONArray(data);

                for (int i = 0; i < jsonArray.length(); i++) {
                    // getString returns each nested object as its JSON text, which getMessageModel
                    // parses again.
                    String jsonData = jsonArray.getString(i);
                    MessageModel messageModel = getMessageModel(jsonData);
                    if (messageModel != null) {
                        MessageModels.add(messageModel);
                    }
                }
            } catch (Exception ex) {
            }
        }
        return MessageModels;
    }

    public MessageModel getMessageModel(String jsonData) {
        // Defining the data...

        MessageModel messageModel = new MessageModel();

        try {
            // Getting object from the data...
            JSONObject jsonObject = new JSONObject(jsonData);

            // Absent fields stay unset on the model. A non-numeric interval or repeat throws
            // NumberFormatException, which turns the whole record into null.
            String MessageID = getJsonValue("MessageID", jsonObject);
            messageModel.setMessageID(MessageID);
            String MessageName = getJsonValue("MessageName", jsonObject);
            messageModel.setMessageName(MessageName);

            String MessageInterval = getJsonValue("MessageInterval", jsonObject);
            if(!MessageInterval.isEmpty()){messageModel.setMessageInterval(Integer.parseInt(MessageInterval));}
            String MessageRepeat = getJsonValue("MessageRepeat", jsonObject);
            if(!MessageRepeat.isEmpty()){messageModel.setMessageRepeat(Integer.parseInt(MessageRepeat));}

            String MessageDate = getJsonValue("MessageDate", jsonObject);
            if(!MessageDate.isEmpty()){messageModel.setMessageDate(getDate(MessageDate, formatTime));}
            String MessageReceivedDate = getJsonValue("MessageReceivedDate", jsonObject);
            if(!MessageReceivedDate.isEmpty()){messageModel.setMessageReceivedDate(getDate(MessageReceivedDate, formatTime));}
            String MessagePlayDate = getJsonValue("MessagePlayDate", jsonObject);
            if(!MessagePlayDate.isEmpty()){messageModel.setMessagePlayDate(getDate(MessagePlayDate, formatTime));}

        } catch (Exception er) {
            messageModel = null;
        }
        return messageModel;
    }


    public JSONObject MessageModelToJson(MessageModel messageModel) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("MessageID", messageModel.getMessageID());
            jsonObject.put("MessageName", messageModel.getMessageName());
            // Dates are written with getDateString, so a null date is stored as an empty string
            // and is skipped when read back.
            jsonObject.put("MessageDate", getDateString(messageModel.getMessageDate()));
            jsonObject.put("MessageReceivedDate", getDateString(messageModel.getMessageReceivedDate()));
            jsonObject.put("MessagePlayDate", getDateString(messageModel.getMessagePlayDate()));
            jsonObject.put("MessageRepeat", messageModel.getMessageRepeat());
            jsonObject.put("MessageInterval", messageModel.getMessageInterval());
        } catch (Exception ex) {

        }
        return jsonObject;
    }

    public String MessageModelListToJson(ArrayList<MessageModel> MessageModels) {
        // An empty list also gives [], and any failure returns [], so callers receive a JSON array
        // string.
        String returnVal = "[]";
        try {
            JSONArray jsonArray = new JSONArray();
            for (MessageModel messageModel : MessageModels) {
                JSONObject jsonObject = MessageModelToJson(messageModel);
                jsonArray.put(jsonObject);
            }

            returnVal = jsonArray.toString();

        } catch (Exception ex) {

        }

        return returnVal;
    }


}
