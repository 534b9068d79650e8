/*
 * Defines the TCP message envelope and converts it to and from JSON wire text with Gson. Outgoing
 * messages are written under both the current field names and one-letter legacy names, so
 * receivers that read either form can parse them. Incoming text that has a "type" key is mapped
 * directly. Otherwise legacy keys, including those inside the nested device object, are renamed
 * before Gson maps the result onto the class. Builder fills in the local address and server port
 * from the shared BroadcastManager instance.
 */
package com.elrilia.networkbroadcast;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import iterables.CollectionSizes;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import timber.log.Timber;

import ranges.Bounds;

import tuples.Pairs;

public final class MessageTCP {
  public static final int CURRENT_PROTOCOL_VERSION = 1;
  public static final Companion Companion;
  public static final int $stable;
  @SerializedName("ip")
  private String ip;
  @SerializedName("port")
  private int port;
  @SerializedName("type")
  private TypeTCP type;
  @SerializedName("isNeededResponse")
  private boolean isNeededResponse;
  @SerializedName("classObject")
  private JsonElement classObject;
  @SerializedName("message")
  private String message;
  @SerializedName("command")
  private CommandTCP command;
  @SerializedName("protocolVersion")
  private int protocolVersion;
  /**
   * Maps each current field name to its one-letter legacy name; protocolVersion has no entry, so
   * it is written only under its own name.
   */
  private static final Map<String, String> LEGACY_DISPLAY4_306_FIELD_ALIASES;
  /**
   * Inverse of the map above, built in the static block; fromWireJson uses it to turn legacy keys
   * back into field names.
   */
  private static final Map<String, String> LEGACY_DISPLAY4_306_FIELD_ALIASES_REVERSE;
  /**
   * Maps legacy keys of the nested classObject to full names and is used only when reading;
   * toWireJson never writes these short keys inside classObject.
   */
  private static final Map<String, String> LEGACY_DISPLAY4_306_INFORMATION_DEVICE_ALIASES_REVERSE;
  public MessageTCP(String ip, int port, TypeTCP type, boolean isNeededResponse, JsonElement classObject, String message) {
    this.ip = ip;
    this.port = port;
    this.type = type;
    this.isNeededResponse = isNeededResponse;
    this.classObject = classObject;
    this.message = message;
    // Every message made here starts as INFO; Builder.build then replaces this with its own
    // command, which may be null.
    this.command = CommandTCP.INFO;
    this.protocolVersion = 1;
  }

  public final JsonElement getClassObject() {
    return this.classObject;
  }

  public final CommandTCP getCommand() {
    // Objects that Gson reads from JSON without a command key, or that are built with a null
    // command, can hold null here, so callers get INFO instead.
    CommandTCP command = this.command;
    return command == null ? CommandTCP.INFO : command;
  }

  public final String getMessage() {
    return this.message;
  }

  public final int getProtocolVersion() {
    return this.protocolVersion;
  }

  public final TypeTCP getType() {
    // Same fallback as getCommand: a missing or null type reads as IN.
    TypeTCP type = this.type;
    return type == null ? TypeTCP.IN : type;
  }

  public final String ip() {
    return this.ip;
  }

  public final boolean isNeededResponse() {
    return this.isNeededResponse;
  }

  public final int port() {
    return this.port;
  }

  public final void setClassObject(JsonElement classObject) {
    this.classObject = classObject;
  }

  public final void setCommand(CommandTCP command) {
    this.command = command;
  }

  public final void setMessage(String message) {
    this.message = message;
  }

  public final void setNeededResponse(boolean isNeededResponse) {
    this.isNeededResponse = isNeededResponse;
  }

  public final void setProtocolVersion(int protocolVersion) {
    this.protocolVersion = protocolVersion;
  }

  public static final class Companion {
    private Companion() {
    }

    public final String toWireJson(MessageTCP message) {
      Gson gson = new Gson();
      // Gson leaves out null fields by default, so a null message or classObject gets neither its
      // full key nor its legacy key.
      JsonObject rawJson = gson.toJsonTree((Object) message).getAsJsonObject();
      Iterator<Map.Entry<String, String>> iterator = MessageTCP.LEGACY_DISPLAY4_306_FIELD_ALIASES.entrySet().iterator();

      // Also write each field under its legacy short name for older receivers
      while (iterator.hasNext()) {
        Map.Entry<String, String> entry = iterator.next();
        String modernName = entry.getKey();
        String legacyName = entry.getValue();
        // A key is aliased only when it exists, and an existing short key is never overwritten;
        // for example, port 5000 yields both "port":5000 and "b":5000.
        if (rawJson.has(modernName) && !rawJson.has(legacyName)) {
          rawJson.add(legacyName, rawJson.get(modernName));
        }
      }

      String wireJson = gson.toJson((JsonElement) rawJson);
      return wireJson;
    }

    public final MessageTCP fromWireJson(String json) {
      // Null or empty input returns null without logging; malformed JSON or a mapping failure is
      // caught below, logged with the raw text, and also returns null.
      if (json != null && json.length() != 0) {
        try {
          Gson gson = new Gson();
          JsonObject rawJson = (JsonObject) gson.fromJson(json, JsonObject.class);
          if (rawJson == null) {
            return null;
          } else if (rawJson.has("type")) {
            return (MessageTCP) gson.fromJson((JsonElement) rawJson, MessageTCP.class);
          } else {
            // Without a "type" field the payload uses the legacy short field names
            JsonObject alias = new JsonObject();

            Iterator<Map.Entry<String, JsonElement>> fieldIterator = rawJson.entrySet().iterator();
            while (fieldIterator.hasNext()) {
              Map.Entry<String, JsonElement> entry = fieldIterator.next();
              String key = MessageTCP.LEGACY_DISPLAY4_306_FIELD_ALIASES_REVERSE.get(entry.getKey());
              if (key == null) {
                key = entry.getKey();
              }
              alias.add(key, entry.getValue());
            }

            JsonElement cls = alias.get("classObject");
            // The nested device object is renamed only when it is a JSON object, so
            // {"a":"X","i":7} becomes {"enrollmentCode":"X","campaignId":7}; any other value
            // passes through as it is.
            if (cls != null && cls.isJsonObject()) {
              JsonObject dev = new JsonObject();
              Set<Map.Entry<String, JsonElement>> deviceFields = cls.getAsJsonObject().entrySet();
              Iterator<Map.Entry<String, JsonElement>> deviceIterator = deviceFields.iterator();

              while (deviceIterator.hasNext()) {
                Map.Entry<String, JsonElement> entry = deviceIterator.next();
                String key = MessageTCP.LEGACY_DISPLAY4_306_INFORMATION_DEVICE_ALIASES_REVERSE.get(entry.getKey());
                if (key == null) {
                  key = entry.getKey();
                }
                dev.add(key, entry.getValue());
              }

              alias.add("classObject", (JsonElement) dev);
            }

            return (MessageTCP) gson.fromJson((JsonElement) alias, MessageTCP.class);
          }
        } catch (Exception e) {
          Timber.tag("Broadcast").e(e, "fromWireJson failed to parse: " + json);
          return null;
        }
      } else {
        return null;
      }
    }

  }

  public static final class Builder {
    private String ip;
    private int port;
    private CommandTCP command;
    private boolean neededResponse;
    private JsonElement classObject;
    private TypeTCP type;
    private String message;

    public final MessageTCP build() {
      // A null builder type becomes IN; the command is applied after construction and replaces the
      // constructor's INFO even when it is null.
      MessageTCP tcp = new MessageTCP(this.ip, this.port, this.type == null ? TypeTCP.IN : this.type, this.neededResponse, this.classObject, this.message);
      tcp.setCommand(this.command);
      return tcp;
    }

    public final Builder withMessage(String message) {
      this.message = message;
      return this;
    }

    /**
     * The IP and port are read from the BroadcastManager singleton here, so they reflect the state
     * when the builder is created, not when build is called.
     */
    public Builder(boolean neededResponse, CommandTCP command, JsonElement classObject, TypeTCP type, String message) {
      this.neededResponse = neededResponse;
      this.command = command;
      this.classObject = classObject;
      this.type = type;
      this.message = message;
      this.ip = DeviceAddress.Companion.getIpAddress(BroadcastManager.Companion.getInstance());
      ServerService server = BroadcastManager.Companion.getInstance().getServerService();
      // The port is 0 when the manager has no ServerService.
      this.port = server != null ? server.getPort() : 0;
    }

  }

  static {
    Companion = new Companion();
    $stable = 8;
    LEGACY_DISPLAY4_306_FIELD_ALIASES = MapsKt.mapOf(Pairs.of("ip", "a"), Pairs.of("port", "b"), Pairs.of("type", "c"), Pairs.of("isNeededResponse", "d"), Pairs.of("command", "e"), Pairs.of("classObject", "f"), Pairs.of("message", "g"));
    Iterable<Map.Entry<String, String>> iterable = LEGACY_DISPLAY4_306_FIELD_ALIASES.entrySet();
    // A LinkedHashMap keeps the reversed entries in the order they are put.
    Map<String, String> destination = new LinkedHashMap<>(Bounds.atLeast(MapsKt.mapCapacity(CollectionSizes.sizeOrDefault(iterable, 10)), 16));

    // Reverse lookup: legacy short name -> current field name
    for (Map.Entry<String, String> entry : iterable) {
      String key = entry.getKey();
      Pair<String, String> pair = Pairs.of(entry.getValue(), key);
      // Each pair is flipped, so ("port","b") is stored as "b" -> "port"; the legacy names are
      // distinct, so no entry is lost.
      destination.put(pair.getFirst(), pair.getSecond());
    }

    LEGACY_DISPLAY4_306_FIELD_ALIASES_REVERSE = destination;
    // Letters a to i name the device fields; this map has no forward counterpart.
    LEGACY_DISPLAY4_306_INFORMATION_DEVICE_ALIASES_REVERSE = MapsKt.mapOf(Pairs.of("a", "enrollmentCode"), Pairs.of("b", "locationKey"), Pairs.of("c", "locationCode"), Pairs.of("d", "locationId"), Pairs.of("e", "fixtureCode"), Pairs.of("f", "fixtureId"), Pairs.of("g", "positionId"), Pairs.of("h", "positionCode"), Pairs.of("i", "campaignId"));
  }
}
