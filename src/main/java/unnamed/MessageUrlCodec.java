/*
 * Encodes and parses the text payloads of chat messages and delivery or read statuses as URL-style
 * "name=value&name=value" strings. The build methods produce payloads with "message" and "id"
 * pairs; sent messages also get "date" and optional extra pairs. The extract methods pull single
 * values back out through getQueryParam, which decodes with UTF-8 unless given a null charset. For
 * message id and body, payloads without those pairs fall back to an "id:=:body" layout, read by
 * extractIdPrefix and extractMessageBody. Each extract call logs the input and the value found.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.syberen.smartcall.tables.MessageItem;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class MessageUrlCodec {

    public static String extractRemoteMessageId(final String messageWithMeta) {
        AppUtils.logDebug("smartcall-x" ,"originalMessage : " + messageWithMeta);
        // getQueryParam returns "" for a missing pair, so a payload such as "42:=:hello" goes to
        // extractIdPrefix and yields "42".
        String message_remoteMessageID = getQueryParam(messageWithMeta, "id", "utf-8");
        AppUtils.logDebug("smartcall-x" ,"remoteMessageID : " + message_remoteMessageID);
        if (TextUtils.isEmpty(message_remoteMessageID)) {
            return MessageUrlCodec.extractIdPrefix(messageWithMeta);
        }
        return message_remoteMessageID;
    }

    public static String extractMessageDate(final String messageWithMeta) {
        AppUtils.logDebug("smartcall-x" ,"originalMessage : " + messageWithMeta);
        String message_date = getQueryParam(messageWithMeta, "date", "utf-8");
        AppUtils.logDebug("smartcall-x" ,"messageDate : " + message_date);
        return message_date;
    }

    public static String extractActualMessage(final String messageWithMeta) {
        AppUtils.logDebug("smartcall-x" ,"originalMessage : " + messageWithMeta);
        String message_message = getQueryParam(messageWithMeta, "message", "utf-8");
        AppUtils.logDebug("smartcall-x" ,"actualMessage : " + message_message);
        // An empty result, whether the pair is missing or its value is empty, falls back to
        // extractMessageBody on the whole payload.
        if (TextUtils.isEmpty(message_message)) {
            return MessageUrlCodec.extractMessageBody(messageWithMeta);
        }
        return message_message;
    }

    public static String buildMessageQuery(final Context context, final String message, final MessageItem messageItem, final long messageID) {
        // The sending time goes along as "date" (epoch milliseconds), which the receiver reads
        // with extractMessageDate.
        String sendingMessage = "message="+MessageUrlCodec.urlEncode(message)+"&id="+messageID+"&date="+System.currentTimeMillis();
        // Notes are appended as they are, without encoding, so they must already be "name=value"
        // pairs joined by "&" for getQueryParam to find them; only messageType 0 carries them.
        if(messageItem.messageType==0 && !TextUtils.isEmpty(messageItem.messageNotes)) {
            sendingMessage = sendingMessage + "&" + messageItem.messageNotes;
        }
        AppUtils.logDebug("smartcall-x" ,"sendingMessage : " + sendingMessage);
        return sendingMessage;
    }

    public static String buildUnsentMessageQuery(final Context context, final String message) {
        // Uses the same -1 id that extractIdPrefix returns when no id is found, and adds no date.
        return "message="+MessageUrlCodec.urlEncode(message)+"&id=-1";
    }

    public static String decodeMessageSize(final String messageWithMeta) {
        // extractMessageSize returns the still-encoded value, so decoding happens exactly once
        // here; a missing pair gives "".
        return MessageUrlCodec.urlDecode(MessageUrlCodec.extractMessageSize(messageWithMeta));
    }

    public static String decodeMessageColor(final String messageWithMeta) {
        return MessageUrlCodec.urlDecode(MessageUrlCodec.extractMessageColor(messageWithMeta));
    }

    public static String extractMessageSize(final String messageWithMeta) {
        AppUtils.logDebug("smartcall-x" ,"originalMessage : " + messageWithMeta);
        // A null charset makes getQueryParam return the value undecoded, which buildStyleParams
        // relies on to copy it unchanged.
        String messageSize = getQueryParam(messageWithMeta, "message_size", null);
        AppUtils.logDebug("smartcall-x" ,"messageSize : " + messageSize);
        return messageSize;
    }

    public static String extractMessageColor(final String messageWithMeta) {
        AppUtils.logDebug("smartcall-x" ,"originalMessage : " + messageWithMeta);
        String messageColor = getQueryParam(messageWithMeta, "message_color", null);
        AppUtils.logDebug("smartcall-x" ,"messageColor : " + messageColor);
        return messageColor;
    }

    public static String buildStyleQuery(final Context context) {
        // Both values are stringified and encoded into the pairs that extractMessageSize and
        // extractMessageColor read back.
        return "message_size="+ MessageUrlCodec.urlEncode(String.valueOf(ChatTextSettings.getTextSize(context)))+"&"+
                "message_color="+MessageUrlCodec.urlEncode(String.valueOf(ChatTextSettings.getTextColor(context)));
    }

    public static String buildStyleParams(final String messageWithMeta) {
        // Copies the style pairs from one payload into a new one without decoding or re-encoding
        // them; missing pairs come out as "message_size=&message_color=".
        return "message_size="+MessageUrlCodec.extractMessageSize(messageWithMeta)+"&"+"message_color="+MessageUrlCodec.extractMessageColor(messageWithMeta);
    }

    public static String extractIdPrefix(final String messageWithMeta) {
        String message_remoteMessageID = "-1";
        // "42:=:hi" splits into two parts and gives "42". Because split drops trailing empty
        // strings, "42:=:" gives one part and so "-1".
        if (messageWithMeta.split(":=:").length >= 2) {
            message_remoteMessageID = messageWithMeta.split(":=:")[0];
        }
        return message_remoteMessageID;
    }

    public static String extractMessageBody(final String messageWithMeta) {
        String message = messageWithMeta;

        if (messageWithMeta.split(":=:").length >= 2) {
            String[] components = messageWithMeta.split(":=:");
            if (components.length >= 2) {
                message = "";
                // Parts after the first are joined back with ":=:", so "7:=:a:=:b" gives "a:=:b";
                // with fewer than two parts the payload comes back whole.
                for (int i = 1; i < components.length; i++) {
                    message = message + components[i];
                    if (i + 1 < components.length) {
                        message = message + ":=:";
                    }
                }
            }
        }
        return message;
    }

    public static String extractStatusMessageId(final String messageWithMeta) {
        AppUtils.logDebug("smartcall-x" ,"originalMessage : " + messageWithMeta);
        // Unlike extractRemoteMessageId, there is no ":=:" fallback, so a missing pair gives "".
        String statusMessageID = getQueryParam(messageWithMeta, "id", "utf-8");
        AppUtils.logDebug("smartcall-x" ,"statusMessageID : " + statusMessageID);
        return statusMessageID;
    }

    public static String extractStatusMessage(final String messageWithMeta) {
        AppUtils.logDebug("smartcall-x" ,"originalMessage : " + messageWithMeta);
        String actualStatusMessage = getQueryParam(messageWithMeta, "message", "utf-8");
        AppUtils.logDebug("smartcall-x" ,"actualStatusMessage : " + actualStatusMessage);
        return actualStatusMessage;
    }

    public static String buildDeliveredStatusQuery(final long remoteMessageId) {
        // Same shape as a message payload, so the receiver reads the status word through
        // extractStatusMessage and the id through extractStatusMessageId.
        String sendingStatusMessage = "message="+ MessageUrlCodec.urlEncode("delivered")+"&id="+remoteMessageId;
        AppUtils.logDebug("smartcall-x" ,"sendingStatusMessage : " + sendingStatusMessage);
        return sendingStatusMessage;
    }

    public static String buildReadStatusQuery(final long remoteMessageId) {
        String sendingStatusMessage = "message="+MessageUrlCodec.urlEncode("read")+"&id="+remoteMessageId;
        AppUtils.logDebug("smartcall-x" ,"sendingStatusMessage : " + sendingStatusMessage);
        return sendingStatusMessage;
    }

    public static String urlDecode(final String encodedMessage)  {
        // A null input gives "", as do an unsupported charset and a stray or incomplete "%" escape.
        String message = "";
        if (encodedMessage != null) {
            try {
                message = URLDecoder.decode(encodedMessage, "utf-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException ignored) {
            }
        }
        return message;
    }

    public static String urlEncode(final String message)  {
        String encodedMessage = "";
        try {
            // Spaces become "+", and "&" and "=" become %-escapes, so encoded values never break
            // the pair splitting in getQueryParam.
            encodedMessage = URLEncoder.encode(message, "utf-8");
        } catch (UnsupportedEncodingException ignored) {
        }
        return encodedMessage;
    }

    public static String getQueryParam(final String query, final String param, final String enc) {
        String value = "";

        // A null or empty query, or one with no pair named param, returns "".
        if (!TextUtils.isEmpty(query)) {
            final String[] components = query.split("&");
            int n = components.length;
            for (int i = 0; i < n; i++) {
                final String component = components[i];

                // Components without "=" are skipped. Only the first pair with a matching name
                // counts, and a pair like "id=" yields an empty value.
                if (!component.contains("=")) {
                    continue;
                }

                final String[] s = component.split("=");
                final String name = component.split("=")[0];
                value = (s.length > 1 ? component.split("=")[1] : "");

                if (name.equals(param)) {
                    // URLDecoder also turns "+" into a space. If decoding fails on the charset or
                    // on a stray or incomplete "%" escape, the raw value is returned.
                    if (enc != null) {
                        try {
                            value = URLDecoder.decode(value, enc);
                        } catch (UnsupportedEncodingException | IllegalArgumentException ignored) {
                        }
                    }
                    return value;
                }
            }
        }
        return "";
    }
}
