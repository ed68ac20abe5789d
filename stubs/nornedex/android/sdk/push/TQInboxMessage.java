// Stand-in for the marketing SDK's inbox message (nornedex.android.sdk.push.TQInboxMessage): a kept alert and its content.
package nornedex.android.sdk.push;

public class TQInboxMessage {

	public enum MessageType { PUSH, LINK, HTML, TAG }

	private final String content;
	private final MessageType type;

	TQInboxMessage(String content) {
		this.content = content;
		this.type = typeOf(content.trim());
	}

	/** A JSON object is a tag message, a web address a link, markup an HTML message, any other text a plain push. */
	private static MessageType typeOf(String content) {
		if (content.startsWith("{")) {
			return MessageType.TAG;
		} else if (content.startsWith("http://") || content.startsWith("https://")) {
			return MessageType.LINK;
		} else if (content.startsWith("<")) {
			return MessageType.HTML;
		}
		return MessageType.PUSH;
	}

	public MessageType getType() {
		return type;
	}

	public String getContent() {
		return content;
	}
}
