/*
 * Holds one pushed message and moves it between three forms: the string map of a push, a row of
 * the app_messages table, and a Parcel for intents. Each form has its own constructor, and save()
 * writes the fields back as an insert or an update keyed by rowId. Type and validation codes are
 * stored as ints and turned back into enums through fromValue().
 */
package sollerix.lib.fcm;

import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.net.WebClient;
import sollerix.lib.tracking.TrackPoint;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class FcmMessage implements Parcelable
{
	public enum MessageTypeEnum
	{
	    None(0),
		Message(1),
		Link(2),
		Validation(3),
		Location(4),
		UserMessage(5);

		private int value = 0;

		private MessageTypeEnum(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}

		/**
		 * Unknown codes fall back to Message, while 0 matches None; a push without a "type" key
		 * (read as 0) becomes None, and a code of 9 becomes Message.
		 */
		public static MessageTypeEnum fromValue(int value)
		{
			for (MessageTypeEnum v : MessageTypeEnum.values())
			{
				if (v.getValue() == value)
					return v;
			}

			return MessageTypeEnum.Message;
		}
	}

	public enum ValidationTypeEnum
	{
        None(0),
		Account(1),
		Location(2);

		private int value = 0;

		private ValidationTypeEnum(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}

		/**
		 * Unknown codes, like missing ones, map to None.
		 */
		public static ValidationTypeEnum fromValue(int value)
		{
			for (ValidationTypeEnum v : ValidationTypeEnum.values())
			{
				if (v.getValue() == value)
					return v;
			}

			return ValidationTypeEnum.None;
		}
	}

	private MessageTypeEnum messageType;
    private ValidationTypeEnum validationType = ValidationTypeEnum.None;
	private String fromUser = "";
	private String toUser = "";
	private String title = "";
	private String message = "";
	private TrackPoint location;
	private long time;
	private boolean read;
	/**
	 * Zero means the message has no table row yet.
	 */
	private long rowId;


	public FcmMessage(MessageData data)
	{
		messageType = MessageTypeEnum.fromValue(data.getInt("type"));
		validationType = ValidationTypeEnum.fromValue(data.getInt("validation"));
		time = data.getLong("time");
		fromUser = data.getString("fromUser");
		toUser = data.getString("toUser");
		title = data.getString("title");
		message = WebClient.urlDecode(data.getString("message"));
		// Decoding comes first so that encoded newlines are also turned into "<br/>".
		message = message.replace("\n", "<br/>");
		location = new TrackPoint(data.getDouble("latitude"), data.getDouble("longitude"), data.getInt("altitude"));

		// A Location message with an invalid point is downgraded to None with a null location,
		// which makes FcmNotifier.onMessage drop it.
		if (messageType == MessageTypeEnum.Location)
		{
			if (!location.isValid())
			{
				location = null;
				messageType = MessageTypeEnum.None;
			}
		}
	}

    public FcmMessage(long rowId)
    {
        RetryingDatabase db = DatabaseManager.getAppPrimary();
        // The row id is put straight into the SQL; loadFromCursor then reads the first row of the
        // result.
        String sql = "select * from app_messages where _id = " + rowId;
        Cursor c = db.rawQuery(sql, null);
        loadFromCursor(c);
        c.close();
        db.close();
    }

	private FcmMessage(Parcel source)
	{
		readFromParcel(source);
	}

    private void loadFromCursor(Cursor c)
    {
        c.moveToFirst();
        rowId = c.getLong(c.getColumnIndex("_id"));
        messageType = MessageTypeEnum.fromValue(c.getInt(c.getColumnIndex("m_type")));
        time = c.getLong(c.getColumnIndex("date"));
        fromUser = c.getString(c.getColumnIndex("m_from"));
        toUser = c.getString(c.getColumnIndex("m_to"));
        title = c.getString(c.getColumnIndex("title"));
        message = c.getString(c.getColumnIndex("message"));
        // A read value of 1 means read and anything else unread; validationType is not loaded
        // here, so it stays None.
        read = c.getInt(c.getColumnIndex("read")) == 1;
        location = new TrackPoint(
                c.getDouble(c.getColumnIndex("lat")),
                c.getDouble(c.getColumnIndex("lng")),
                c.getDouble(c.getColumnIndex("alt"))
        );
    }

	private void readFromParcel(Parcel source)
	{
		// Fields are read in the same order that writeToParcel writes them; changing one side
		// alone shifts every later value.
		rowId = source.readLong();
		time = source.readLong();
		messageType = MessageTypeEnum.fromValue((source.readInt()));
        validationType = ValidationTypeEnum.fromValue((source.readInt()));
		fromUser = source.readString();
		toUser = source.readString();
		title = source.readString();
		message = source.readString();
		location = new TrackPoint(source.readDouble(), source.readDouble(), source.readDouble());
	}

	public long save()
	{
		RetryingDatabase db = DatabaseManager.getAppSecondary();
		ContentValues values = new ContentValues();
		values.put("m_type", messageType.getValue());
		values.put("date", time);
		values.put("m_from", fromUser);
		values.put("m_to", toUser);
		values.put("title", title);
        values.put("message", message);
        values.put("read", read ? 1 : 0);
        // A missing location is stored as 0.0 in all three columns, as writeToParcel does.
        values.put("lat", location == null ? 0.0 : location.getLatitude());
        values.put("lng", location == null ? 0.0 : location.getLongitude());
        values.put("alt", location == null ? 0.0 : location.getAltitude());

		// An id of 0 inserts and keeps the id the database returns, so a second save() of the same
		// object updates that row instead of adding another.
		if (rowId == 0)
        {
            rowId = db.insert("app_messages", null, values);
        }
        else
        {
            db.update("app_messages", values, "_id=" + rowId, null);
        }

		db.close();

		return rowId;
	}

	public MessageTypeEnum getMessageType()
	{
		return messageType;
	}

    public ValidationTypeEnum getValidationType()
    {
        return validationType;
    }

	public long getTime()
	{
		return time;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public String getFromUser()
	{
		return fromUser;
	}

	public String getTitle()
	{
		return title;
	}

	public String getMessage()
	{
		return message;
	}

	public TrackPoint getLocation()
	{
		return location;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(rowId);
		dest.writeLong(time);
		dest.writeInt(messageType.getValue());
        dest.writeInt(validationType.getValue());
		dest.writeString(fromUser);
		dest.writeString(toUser);
		dest.writeString(title);
		dest.writeString(message);

		// A null location goes out as three zeros, so the copy read back holds a TrackPoint of (0,
		// 0, 0) rather than null; the read flag is not written at all.
		if (location == null)
		{
			dest.writeDouble(0);
			dest.writeDouble(0);
			dest.writeDouble(0);
		}
		else
		{
			dest.writeDouble(location.getLatitude());
			dest.writeDouble(location.getLongitude());
			dest.writeDouble(location.getAltitude());
		}
	}

	public static final Parcelable.Creator<FcmMessage> CREATOR = new Parcelable.Creator<FcmMessage>()
	{
		@Override
		public FcmMessage createFromParcel(Parcel source)
		{
			return new FcmMessage(source);
		}

		@Override
		public FcmMessage[] newArray(int size)
		{
			return new FcmMessage[size];
		}
	};
}
