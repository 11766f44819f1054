/*
 * Carries an application configuration made of a feature control (an enabled flag and a
 * suspend-checks number) and a bundle of resource metadata strings. It is built either from two
 * JSON objects, where missing keys fall back to the opt defaults of false, 0 and the empty string,
 * or empty through the no-argument constructor for deserialization. Each level is Externalizable:
 * the outer object writes its two nested objects with writeObject, and each nested object writes
 * its own fields in a fixed order. Every readExternal must read fields in exactly the order its
 * writeExternal wrote them.
 */
package co.midalor.sdk.internal;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONObject;

public class RaveApplicationConfiguration implements Externalizable {

	private Control mFeatureControl;
	private ConfigBundle mResourceInfo;

	/**
	 * Both JSON objects must be non-null, because the parse methods call opt methods on them
	 * directly.
	 */
	public RaveApplicationConfiguration(JSONObject aFeatureControl,
			JSONObject aResourceInfo) {
		this();
		this.mFeatureControl = parseControl(aFeatureControl);
		this.mResourceInfo = parseConfigBundle(aResourceInfo);
	}

	/**
	 * Serialization needs this public no-argument constructor; both fields stay null until
	 * readExternal or the setters fill them.
	 */
	public RaveApplicationConfiguration() {
		super();
	}

	private Control parseControl(JSONObject aControl) {
		Control control = new Control();
		// optBoolean gives false and optLong gives 0 when the key is absent or cannot be
		// converted, so a missing block reads as disabled with no suspend value.
		control.setEnabled(aControl.optBoolean("enabled"));
		control.setSuspendChecks(aControl.optLong("suspend_checks"));
		return control;
	}

	private ConfigBundle parseConfigBundle(JSONObject aObject) {
		ConfigBundle info = new ConfigBundle();

		// A missing key yields an empty string rather than null; size and version stay strings and
		// are not parsed.
		info.setUplodadAt(aObject.optString("uploaded_at"));
		info.setUuid(aObject.optString("uuid"));

		info.setAppMaxVersion(aObject.optString("app_max_version"));
		info.setAppMinVersion(aObject.optString("app_min_version"));
		info.setMd5(aObject.optString("md5"));
		info.setName(aObject.optString("name"));
		info.setSize(aObject.optString("size"));
		info.setUrl(aObject.optString("url"));
		info.setVersion(aObject.optString("version"));

		return info;

	}

	public Control getControl() {
		return mFeatureControl;
	}

	public void setControl(Control aFeatureControl) {
		this.mFeatureControl = aFeatureControl;
	}

	public ConfigBundle getConfigBundle() {
		return mResourceInfo;
	}

	public void setConfigBundle(ConfigBundle aResourceInfo) {
		this.mResourceInfo = aResourceInfo;
	}

	@Override
	public void readExternal(ObjectInput aIn) throws IOException,
			ClassNotFoundException {
		// Reads control first and then bundle, matching writeExternal; a field written as null
		// reads back as null.
		mFeatureControl = (Control) aIn.readObject();
		mResourceInfo = (ConfigBundle) aIn.readObject();

	}

	@Override
	public void writeExternal(ObjectOutput aOut) throws IOException {
		aOut.writeObject(mFeatureControl);
		aOut.writeObject(mResourceInfo);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ApplicationConfigEntity [mFeatureControl=")
				.append(mFeatureControl).append(", mResourceInfo=")
				.append(mResourceInfo).append("]");
		return builder.toString();
	}

	/**
	 * Stores the feature control as primitives, so it serializes with writeBoolean and writeLong
	 * rather than as objects.
	 */
	public static class Control implements Externalizable {
		private boolean mEnabled;
		private long mSuspendChecks;

		public boolean isEnabled() {
			return mEnabled;
		}

		public void setEnabled(boolean aEnabled) {
			this.mEnabled = aEnabled;
		}

		public long getSuspendChecks() {
			return mSuspendChecks;
		}

		public void setSuspendChecks(long aSuspendChecks) {
			this.mSuspendChecks = aSuspendChecks;
		}

		@Override
		public void readExternal(ObjectInput aIn) throws IOException,
				ClassNotFoundException {
			// The boolean must be read before the long, in the same order writeExternal writes
			// them.
			mEnabled = aIn.readBoolean();
			mSuspendChecks = aIn.readLong();

		}

		@Override
		public void writeExternal(ObjectOutput aOut) throws IOException {
			aOut.writeBoolean(mEnabled);
			aOut.writeLong(mSuspendChecks);

		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("Control [mEnabled=").append(mEnabled)
					.append(", mSuspendChecks=").append(mSuspendChecks)
					.append("]");
			return builder.toString();
		}
	}

	/**
	 * Nine strings of resource metadata, all set from the JSON keys in parseConfigBundle.
	 */
	public static class ConfigBundle implements Externalizable {
		private String mUplodadAt;
		private String mUuid;
		private String mUrl;
		private String mName;
		private String mVersion;
		private String mAppMaxVersion;
		private String mAppMinVersion;
		private String mMd5;
		private String mSize;

		public String getUplodadAt() {
			return mUplodadAt;
		}

		public void setUplodadAt(String aUplodadAt) {
			this.mUplodadAt = aUplodadAt;
		}

		public String getUuid() {
			return mUuid;
		}

		public void setUuid(String aUuid) {
			this.mUuid = aUuid;
		}

		public String getUrl() {
			return mUrl;
		}

		public void setUrl(String aUrl) {
			this.mUrl = aUrl;
		}

		public String getName() {
			return mName;
		}

		public void setName(String mName) {
			this.mName = mName;
		}

		public String getVersion() {
			return mVersion;
		}

		public void setVersion(String aVersion) {
			this.mVersion = aVersion;
		}

		public String getAppMaxVersion() {
			return mAppMaxVersion;
		}

		public void setAppMaxVersion(String aAppMaxVersion) {
			this.mAppMaxVersion = aAppMaxVersion;
		}

		public String getAppMinVersion() {
			return mAppMinVersion;
		}

		public void setAppMinVersion(String aAppMinVersion) {
			this.mAppMinVersion = aAppMinVersion;
		}

		public String getMd5() {
			return mMd5;
		}

		public void setMd5(String aMd5) {
			this.mMd5 = aMd5;
		}

		public String getSize() {
			return mSize;
		}

		public void setSize(String mSize) {
			this.mSize = mSize;
		}

	
		@Override
		public void readExternal(ObjectInput aIn) throws IOException,
				ClassNotFoundException {
			// The read order (uploaded-at, uuid, url, name, version, max, min, md5, size) must
			// match writeExternal exactly; it does not need to match the setter order in
			// parseConfigBundle. A new field has to go at the same position in both methods, and
			// data saved before the change will then no longer line up.
			mUplodadAt = (String) aIn.readObject();
			mUuid = (String) aIn.readObject();

			mUrl = (String) aIn.readObject();
			mName = (String) aIn.readObject();
			mVersion = (String) aIn.readObject();
			mAppMaxVersion = (String) aIn.readObject();
			mAppMinVersion = (String) aIn.readObject();
			mMd5 = (String) aIn.readObject();
			mSize = (String) aIn.readObject();

		}

		@Override
		public void writeExternal(ObjectOutput aOut) throws IOException {
			aOut.writeObject(mUplodadAt);
			aOut.writeObject(mUuid);
			aOut.writeObject(mUrl);
			aOut.writeObject(mName);
			aOut.writeObject(mVersion);
			aOut.writeObject(mAppMaxVersion);
			aOut.writeObject(mAppMinVersion);
			aOut.writeObject(mMd5);
			aOut.writeObject(mSize);
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("ConfigBundle [mUplodadAt=").append(mUplodadAt)
					.append(", mUuid=").append(mUuid).append(", mUrl=")
					.append(mUrl).append(", mName=").append(mName)
					.append(", mVersion=").append(mVersion)
					.append(", mAppMaxVersion=").append(mAppMaxVersion)
					.append(", mAppMinVersion=").append(mAppMinVersion)
					.append(", mMd5=").append(mMd5).append(", mSize=")
					.append(mSize).append("]");
			return builder.toString();
		}

	
	}
}
