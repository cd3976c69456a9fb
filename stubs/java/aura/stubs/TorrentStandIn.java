/*
 * Stand-in for the local torrent server (a TorrServer-like program) on http://127.0.0.1:8090 that
 * AuraUtil.postTorrentRequest, findTorrentStream and isTorrentAvailable ask, and whose stream
 * links the history cards open. POST /torrents takes a JSON action: "add" keeps the torrent that a
 * magnet link names (title and poster from the request; name and files from what the swarm tells
 * of it, here stubs/torrent/torrents.tsv), "get" answers one kept torrent by hash (404 when it is
 * not kept) and "list" all of them. GET /stream/<name>?link=<hash>&index=<id>&play sends that
 * file's bytes, made from its path. Tests start it themselves; by hand it runs through main (see
 * the README).
 */
package aura.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TorrentStandIn {
    /** Torrents the server keeps, by lower-case hash, as the JSON it answers with. */
    public final Map<String,JSONObject> torrents=new ConcurrentHashMap<>();
    /** What the swarm tells of each torrent, by hash: its name and file_stats. */
    final Map<String,JSONObject> swarm=new HashMap<>();
    HttpServer server;

    public TorrentStandIn() throws IOException, JSONException {
        JSONObject torrent=null;
        for (String line : Files.readAllLines(new File("stubs/torrent/torrents.tsv").toPath())){
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] cells=line.split("\t");
            if (!line.startsWith("\t")){
                torrent=new JSONObject().put("name",cells[1]).put("file_stats",new JSONArray());
                swarm.put(cells[0],torrent);
            } else {
                JSONArray files=torrent.getJSONArray("file_stats");
                files.put(new JSONObject().put("id",files.length()+1).put("path",cells[1]).put("length",Long.parseLong(cells[2])));
            }
        }
    }

    public void start() throws IOException {
        server=HttpServer.create(new InetSocketAddress("127.0.0.1",8090),0);
        server.createContext("/torrents",this::torrents);
        server.createContext("/stream/",this::stream);
        server.start();
    }

    public void stop(){
        server.stop(0);
    }

    /**
     * Keeps the torrent that a magnet link (or a bare hash) names, or updates the kept one; null
     * when the link names no hash. A torrent the swarm does not know stays without files.
     */
    public JSONObject add(String link,String title,String poster) throws JSONException {
        Matcher hash=Pattern.compile("(?i)^(?:magnet:\\?xt=urn:btih:)?([0-9a-f]{40})(&|$)").matcher(link);
        if (!hash.find()) return null;
        String key=hash.group(1).toLowerCase(Locale.ROOT);
        JSONObject torrent=torrents.get(key);
        if (torrent==null) torrent=swarm.containsKey(key) ? new JSONObject(swarm.get(key).toString()) : new JSONObject();
        Matcher dn=Pattern.compile("[?&]dn=([^&]*)").matcher(link);
        String name=torrent.optString("name",dn.find() ? URLDecoder.decode(dn.group(1),StandardCharsets.UTF_8) : key);
        torrent.put("hash",key).put("name",name)
                .put("title",title.isEmpty() ? torrent.optString("title",name) : title)
                .put("poster",poster.isEmpty() ? torrent.optString("poster") : poster)
                .put("stat_string",torrent.has("file_stats") ? "Torrent working" : "Torrent getting info");
        torrents.put(key,torrent);
        return torrent;
    }

    void torrents(HttpExchange exchange) throws IOException {
        int status=400;
        String answer="";
        try {
            JSONObject request=new JSONObject(new String(exchange.getRequestBody().readAllBytes(),StandardCharsets.UTF_8));
            String action=request.optString("action");
            JSONObject torrent=null;
            if (action.equals("list")){
                answer=new JSONArray(torrents.values()).toString();
                status=200;
            } else if (action.equals("get")){
                torrent=torrents.get(request.optString("hash").toLowerCase(Locale.ROOT));
                status=404;
            } else if (action.equals("add")){
                torrent=add(request.optString("link"),request.optString("title"),request.optString("poster"));
            }
            if (torrent!=null){
                answer=torrent.toString();
                status=200;
            }
        } catch (JSONException unreadable){
            // answered with 400
        }
        send(exchange,status,answer.getBytes(StandardCharsets.UTF_8),"application/json");
    }

    void stream(HttpExchange exchange) throws IOException {
        String query=exchange.getRequestURI().getRawQuery();
        JSONObject torrent=torrents.get(param(query,"link").toLowerCase(Locale.ROOT));
        JSONArray files=torrent==null ? null : torrent.optJSONArray("file_stats");
        for (int i=0;files!=null && i<files.length();i++){
            JSONObject file=files.optJSONObject(i);
            if (!String.valueOf(file.optInt("id")).equals(param(query,"index"))) continue;
            byte[] path=file.optString("path").getBytes(StandardCharsets.UTF_8);
            byte[] body=new byte[(int)file.optLong("length")];
            for (int at=0;at<body.length;at++) body[at]=path[at%path.length];
            send(exchange,200,body,"application/octet-stream");
            return;
        }
        send(exchange,404,new byte[0],"text/plain");
    }

    static String param(String query,String name){
        for (String pair : (query==null ? "" : query).split("&")){
            if (pair.startsWith(name+"=")) return pair.substring(name.length()+1);
        }
        return "";
    }

    static void send(HttpExchange exchange,int status,byte[] body,String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type",type);
        exchange.sendResponseHeaders(status,body.length==0 ? -1 : body.length);
        try (OutputStream out=exchange.getResponseBody()){
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        new TorrentStandIn().start();
        System.out.println("torrent server stand-in on http://127.0.0.1:8090");
    }
}
