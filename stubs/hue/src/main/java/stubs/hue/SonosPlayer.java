// Device stand-in: a Sonos player that is the coordinator of its room, serving its topology on 127.0.0.1.
package stubs.hue;

/**
 * GET /status/topology lists this player, coordinator of the room given. Its location names port
 * 1400, the port every player answers on.
 */
public class SonosPlayer extends HttpStandIn {
    private final String room;
    private final String id;

    /**
     * @param room room name
     * @param id player id, e.g. "RINCON_000E58000001"
     */
    public SonosPlayer(String room, String id) {
        this.room = room;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    protected String[] answer(String method, String path, String body) {
        if (!"/status/topology".equals(path)) {
            return null;
        }
        // one line: the topology is read line by line
        String xml = "<?xml version=\"1.0\" ?><ZPSupportInfo><ZonePlayers><ZonePlayer group='" + id + ":1' coordinator='true'"
                + " wirelessmode='0' location='http://127.0.0.1:1400/xml/device_description.xml' uuid='" + id + "'>" + room
                + "</ZonePlayer></ZonePlayers></ZPSupportInfo>";
        return new String[] { "text/xml", xml };
    }
}
