/*
 * Holds the event type and three keys that QuestionnaireSubmitter sends as hev_type and hqr_key1
 * to hqr_key3.
 */
package questionnaire.model;

public class InstanceKeys {

	public String eventType;
	public String key1;
	public String key2;
	public String key3;


	public InstanceKeys (String eventType, String key1, String key2, String key3) {
		this.eventType = eventType;
		this.key1 = key1;
		this.key2 = key2;
		this.key3 = key3;
	}
}
