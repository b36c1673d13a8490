package app.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Answers to questionnaire items, keyed by question id. Every value is kept as text, as the
 * answer tables store it: putInt and putLong store the decimal text, and readers parse it.
 */
public class AnswerMap implements Parcelable {

	private static final String tag = AnswerMap.class.getSimpleName();
	private final Map<String, String> answers = new HashMap<String, String>();

	/**
	 * Question ids that have an answer.
	 */
	public Set<String> keys() {
		return answers.keySet();
	}

	/**
	 * The stored text, or null when the question has no answer.
	 */
	public String getAnswer(String questionId) {
		return answers.get(questionId);
	}

	public void putString(String questionId, String answer) {
		answers.put(questionId, answer);
	}

	public void putInt(String questionId, int answer) {
		answers.put(questionId, Integer.toString(answer));
	}

	public void putLong(String questionId, long answer) {
		answers.put(questionId, Long.toString(answer));
	}

	public boolean isEmpty() {
		return answers.isEmpty();
	}

	/**
	 * Logs every question id with its answer.
	 */
	public void logAll() {
		for (Map.Entry<String, String> entry : answers.entrySet()) {
			Log.i(tag, entry.getKey() + "=" + entry.getValue());
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the number of pairs, then each question id followed by its answer.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(answers.size());
		for (Map.Entry<String, String> entry : answers.entrySet()) {
			parcel.writeString(entry.getKey());
			parcel.writeString(entry.getValue());
		}
	}

	public static final Parcelable.Creator<AnswerMap> CREATOR = new Parcelable.Creator<AnswerMap>() {

		@Override
		public AnswerMap createFromParcel(Parcel parcel) {
			AnswerMap map = new AnswerMap();
			int count = parcel.readInt();
			for (int i = 0; i < count; i++) {
				String questionId = parcel.readString();
				map.putString(questionId, parcel.readString());
			}
			return map;
		}

		@Override
		public AnswerMap[] newArray(int size) {
			return new AnswerMap[size];
		}
	};
}
