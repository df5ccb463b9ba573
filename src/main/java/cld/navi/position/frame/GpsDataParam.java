/*
 * Carries one position sample across a Parcel as seven ints. The two short fields are widened to
 * int on write and narrowed back on read. writeToParcel and CREATOR must therefore keep the same
 * field order.
 */
package cld.navi.position.frame;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The ruid position that the navigation hands to the position service.
 */
public class GpsDataParam implements Parcelable {

	public int x;
	public int y;
	public int speed;
	public short high;
	public short derection;
	public int time;
	public int ruid;

	public void setParam(int x, int y, int speed, short high, short derection, int time, int ruid) {
		this.x = x;
		this.y = y;
		this.speed = speed;
		this.high = high;
		this.derection = derection;
		this.time = time;
		this.ruid = ruid;
	}

	/**
	 * Zeroes every field through setParam, so a cleared object parcels as seven zero ints.
	 */
	public void clearParam() {
		setParam(0, 0, 0, (short) 0, (short) 0, 0, 0);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(x);
		dest.writeInt(y);
		dest.writeInt(speed);
		// The two short fields are written as full ints; createFromParcel casts them back to short
		// in the same position.
		dest.writeInt(high);
		dest.writeInt(derection);
		dest.writeInt(time);
		dest.writeInt(ruid);
	}

	public static final Parcelable.Creator<GpsDataParam> CREATOR = new Parcelable.Creator<GpsDataParam>() {
		public GpsDataParam createFromParcel(Parcel in) {
			GpsDataParam param = new GpsDataParam();
			// Java evaluates arguments left to right, so the seven readInt calls consume the
			// parcel in the order writeToParcel wrote it.
			param.setParam(in.readInt(), in.readInt(), in.readInt(), (short) in.readInt(), (short) in.readInt(),
					in.readInt(), in.readInt());
			return param;
		}

		public GpsDataParam[] newArray(int size) {
			return new GpsDataParam[size];
		}
	};
}
