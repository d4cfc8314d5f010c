/*
 * Wraps one OkHttp client to talk to two JSON backends, an assistant dialog service and a
 * messenger, and turns their replies into the app's model types. Public methods build a JSON or
 * multipart body and pass it to call or callMultipart. Those attach a bearer token read from the
 * shared Session and hand off to execute, which parses the reply and turns failures into
 * ApiException. login must run first because it stores the token, and authenticated calls throw
 * before sending while that token is null. Every request runs synchronously on the calling thread.
 */
package site.syvitro.app

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps a single client for the life of the instance, so connections are reused across calls. The
 * token is read from the session on each request, so a login or logout affects the next call.
 */
class Api(private val session: Session) {

    /**
     * Connecting is capped at 30 seconds, while writing, reading and the whole call get 130
     * seconds each. ServerSetting.apply receives the builder after these timeouts are set and
     * before build.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(130, TimeUnit.SECONDS)
        .readTimeout(130, TimeUnit.SECONDS)
        .callTimeout(130, TimeUnit.SECONDS)
        .apply { ServerSetting.apply(this) }
        .build()

    /**
     * Used for every JSON POST body built in call; the declared UTF-8 charset makes OkHttp encode
     * non-ASCII prompts and names as UTF-8.
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    // --- auth ---

    fun login(username: String, password: String) {
        // Sent with auth = false because no token exists yet.
        val body = JSONObject().put("username", username).put("password", password)
        val response = call("https://assistant.app-service.example/api/login.php", body.toString(), auth = false)
        // getString throws JSONException when the reply has no token, leaving the session
        // untouched; a missing username becomes an empty string through optString.
        session.token = response.getString("token")
        session.username = response.optString("username")
    }

    fun logout() {
        // The session is cleared whether or not the server call succeeds.
        try {
            // With auth = true, a null token throws before anything is sent, and the catch below
            // absorbs that as well as any server or network failure.
            call("https://assistant.app-service.example/api/logout.php", "{}", auth = true)
        } catch (e: Exception) {
        }
        session.clear()
    }

    // --- dialog ---

    fun dialogChats(): List<DialogChat> {
        // A null body makes call issue a GET on this endpoint; createDialog posts to the same
        // address to create a chat instead.
        val json = call("https://assistant.app-service.example/api/chats.php", null, auth = true)
        return json.getJSONArray("chats").objects().map {
            DialogChat(id = it.getInt("id"), title = it.optString("title"))
        }
    }

    fun createDialog(): Int {
        // Posting an empty JSON object creates the chat; the id is read from the nested chat
        // object, and a reply missing either throws JSONException.
        val json = call("https://assistant.app-service.example/api/chats.php", "{}", auth = true)
        return json.getJSONObject("chat").getInt("id")
    }

    fun dialogThread(id: Int): List<DialogLine> {
        val json = call("https://assistant.app-service.example/api/chat.php?id=$id", null, auth = true)
        // Each message goes through dialogLine, so a message without an id throws, while a missing
        // role or text becomes an empty string.
        return json.getJSONArray("messages").objects().map(::dialogLine)
    }

    // Returns the chat id reported by the server (or the given one) with the messages.
    fun sendDialog(chatId: Int, prompt: String, image: ByteArray?, mime: String): Pair<Int, List<DialogLine>> {
        // Without an image the prompt goes as JSON; with one it goes as a multipart form whose
        // file part is always named photo.jpg and typed by mime.
        val json = if (image == null) {
            call("https://assistant.app-service.example/api/send.php", JSONObject().put("chat_id", chatId).put("prompt", prompt).toString(), auth = true)
        } else {
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("chat_id", chatId.toString())
                .addFormDataPart("prompt", prompt)
                .addFormDataPart("image", "photo.jpg", image.toRequestBody(mime.toMediaType()))
                .build()
            callMultipart("https://assistant.app-service.example/api/send.php", body)
        }
        // optInt falls back to the passed chatId when the reply omits chat_id. For example,
        // sending with chatId 0 and getting chat_id 42 back yields 42, and a reply without the
        // field yields 0.
        return json.optInt("chat_id", chatId) to
            json.getJSONArray("messages").objects().map(::dialogLine)
    }

    private fun dialogLine(o: JSONObject) = DialogLine(
        id = o.getInt("id"),
        role = o.optString("role"),
        text = o.optString("text"),
        image = o.optString("image").ifBlank { null },
    )

    // --- chat-chat ---

    fun chatChats(): List<ChatRow> {
        // Each row keeps kind together with id because chatThread, sendChat and the other
        // messenger calls address a conversation by that pair.
        val json = call("https://messenger.app-service.example/api/chats.php", null, auth = true)
        return json.getJSONArray("chats").objects().map {
            ChatRow(
                kind = it.getString("kind"),
                id = it.getInt("id"),
                name = it.optString("name"),
                preview = it.optString("preview"),
                unread = it.optBoolean("unread"),
                lastId = it.optInt("last_id"),
            )
        }
    }

    // Requested without a token.
    fun minimumVersion(): MinVersion {
        // Every field has a fallback. An empty object, which execute also returns for a successful
        // non-JSON body, still gives minVersion 1, latest 0 and important false.
        val json = call("https://messenger.app-service.example/api/version.php", null, auth = false)
        return MinVersion(
            minVersion = json.optInt("min_version", 1),
            apk = json.optString("apk", "https://get.app-service.example/"),
            message = json.optString(
                "message",
                "A new version is required. Download it: https://get.app-service.example/",
            ),
            latest = json.optInt("latest", 0),
            important = json.optBoolean("important", false),
            notes = json.optString("notes", ""),
        )
    }

    fun chatThread(kind: String, id: Int): ChatPage {
        val path = "https://messenger.app-service.example/api/messages.php?kind=$kind&id=$id"
        val json = call(path, null, auth = true)
        val p = json.optJSONObject("presence")
        // Presence is built only when the object has text or seen_at. An object holding only
        // online yields null, and seenAt is empty when seen_at is absent.
        val pres = if (p != null && (p.has("text") || p.has("seen_at"))) Presence(
            online = p.optBoolean("online"),
            text = p.optString("text"),
            seenAt = if (p.has("seen_at")) p.optString("seen_at") else "",
        ) else null
        return ChatPage(
            presence = pres,
            lines = json.getJSONArray("messages").objects().map { lineJson(it) },
            members = json.optJSONArray("members")?.objects()?.map {
                ChatPerson(it.optInt("id"), it.optString("username"))
            } ?: emptyList(),
            canSend = json.optBoolean("can_send", true),
            blocked = json.optBoolean("blocked"),
            canDelete = json.optBoolean("can_delete"),
            roomId = json.optInt("room_id"),
            peerId = json.optInt("peer_id"),
            nickname = json.optString("nickname"),
            title = json.optString("title"),
        )
    }

    fun saveNickname(peer: Int, nickname: String) {
        // The alias endpoint serves several operations selected by the action field: nickname
        // here, and avatar, block or unblock and delete in the methods below.
        val body = JSONObject().put("action", "nickname").put("peer", peer).put("nickname", nickname)
        call("https://messenger.app-service.example/api/alias.php", body.toString(), auth = true)
    }

    fun uploadLocalAvatar(peer: Int, bytes: ByteArray, mime: String) {
        // The action and peer travel as form fields next to the photo part, because this request
        // is multipart rather than JSON.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("action", "avatar")
            .addFormDataPart("peer", peer.toString())
            .addFormDataPart("photo", "photo.jpg", bytes.toRequestBody(mime.toMediaType()))
            .build()
        callMultipart("https://messenger.app-service.example/api/alias.php", body)
    }

    fun setPeerBlock(peer: Int, block: Boolean) {
        // The reply is checked by execute only for its status, ok flag and error; nothing is
        // returned to the caller.
        val body = JSONObject().put("action", if (block) "block" else "unblock").put("peer", peer)
        call("https://messenger.app-service.example/api/alias.php", body.toString(), auth = true)
    }

    fun deleteConversation(kind: String, id: Int) {
        val body = JSONObject().put("action", "delete").put("kind", kind).put("id", id)
        call("https://messenger.app-service.example/api/alias.php", body.toString(), auth = true)
    }

    /**
     * A GET reads the room; roomAction posts to the same address, and both replies go through
     * parseRoom.
     */
    fun room(id: Int): RoomDetail = parseRoom(call("https://messenger.app-service.example/api/room.php?id=$id", null, auth = true))

    fun roomAction(id: Int, fields: Map<String, Any>): RoomDetail {
        val body = JSONObject().put("id", id)
        // Entries are put after id, so a key named id in fields replaces the id in the body,
        // though the query string keeps the original.
        fields.forEach { body.put(it.key, it.value) }
        return parseRoom(call("https://messenger.app-service.example/api/room.php?id=$id", body.toString(), auth = true))
    }

    fun uploadRoomAvatar(id: Int, bytes: ByteArray, mime: String): RoomDetail {
        // The reply has the same room shape as room, so an upload returns the refreshed
        // RoomDetail.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("id", id.toString())
            .addFormDataPart("action", "avatar")
            .addFormDataPart("avatar", "avatar.jpg", bytes.toRequestBody(mime.toMediaType()))
            .build()
        return parseRoom(callMultipart("https://messenger.app-service.example/api/room.php?id=$id", body))
    }

    fun setBlock(directId: Int, block: Boolean) {
        // Targets a direct conversation id on the block endpoint, whereas setPeerBlock targets a
        // user through the alias endpoint.
        val body = JSONObject().put("id", directId).put("action", if (block) "block" else "unblock")
        call("https://messenger.app-service.example/api/block.php", body.toString(), auth = true)
    }

    fun uploadChat(kind: String, id: Int, bytes: ByteArray, name: String, mime: String, replyTo: Int, voice: Boolean): ChatLine {
        // Multipart fields are strings, so replyTo is sent as its decimal text and voice as 1 or
        // 0; the file part keeps the given name.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("kind", kind).addFormDataPart("id", id.toString())
            .addFormDataPart("reply", replyTo.toString())
            .addFormDataPart("voice", if (voice) "1" else "0")
            .addFormDataPart("file", name, bytes.toRequestBody(mime.toMediaType()))
            .build()
        // The created message comes back under message and goes through lineJson, the same path
        // sendChat uses.
        val json = callMultipart("https://messenger.app-service.example/api/upload.php", body).getJSONObject("message")
        return lineJson(json)
    }

    fun forward(fromKind: String, fromId: Int, message: Int, toKind: String, toId: Int) {
        val body = JSONObject()
            .put("from_kind", fromKind).put("from_id", fromId).put("message", message)
            .put("to_kind", toKind).put("to_id", toId)
        call("https://messenger.app-service.example/api/forward.php", body.toString(), auth = true)
    }

    fun react(kind: String, id: Int, message: Int, emoji: String): List<Reaction> {
        val json = call("https://messenger.app-service.example/api/react.php",
            JSONObject().put("kind", kind).put("id", id).put("message", message).put("emoji", emoji).toString(),
            auth = true)
        // A reply without reactions yields an empty list instead of an error.
        return json.optJSONArray("reactions")?.objects()?.map {
            Reaction(it.optString("emoji"), it.optInt("count"), it.optBoolean("mine"))
        }.orEmpty()
    }

    /**
     * Only id is required. A message without a file object gets fileId 0 and an empty name and
     * mime, and missing reactions become an empty list.
     */
    private fun lineJson(it: JSONObject): ChatLine {
        val f = it.optJSONObject("file")
        // Inside this lambda, it refers to each reaction object and shadows the message parameter
        // that is also named it.
        val rx = it.optJSONArray("reactions")?.objects()?.map {
            Reaction(it.optString("emoji"), it.optInt("count"), it.optBoolean("mine"))
        }.orEmpty()
        return ChatLine(
            id = it.getInt("id"), mine = it.optBoolean("mine"),
            author = it.optString("author"), body = it.optString("body"),
            reply = it.optString("reply"),
            fileId = f?.optInt("id") ?: 0, fileName = f?.optString("name").orEmpty(),
            fileMime = f?.optString("mime").orEmpty(), reactions = rx,
            createdAt = it.optString("created_at"),
        )
    }

    // --- calls ---

    fun incomingCalls(): List<CallInfo> {
        val json = call("https://messenger.app-service.example/api/calls.php", null, auth = true)
        // A reply without a calls array gives an empty list.
        return json.optJSONArray("calls")?.objects()?.map { callJson(it) }.orEmpty()
    }

    fun startCall(kind: String, id: Int, users: List<Int> = emptyList(), video: Boolean = false): CallInfo {
        // users goes as a JSON array and may be empty; video goes as a JSON boolean.
        val body = JSONObject().put("action", "start").put("kind", kind).put("id", id)
            .put("users", JSONArray(users)).put("video", video)
        val json = call("https://messenger.app-service.example/api/calls.php", body.toString(), auth = true)
        return callJson(json.getJSONObject("call"))
    }

    fun callAction(callId: Int, action: String) {
        // The action string is forwarded as given; nothing here checks which values are valid.
        call("https://messenger.app-service.example/api/calls.php",
            JSONObject().put("action", action).put("call_id", callId).toString(), auth = true)
    }

    fun sendSignal(callId: Int, toUser: Int, signal: String, payload: String) {
        // signal and payload are opaque strings here; callSignals reads the same fields back as
        // Signal objects.
        call("https://messenger.app-service.example/api/calls.php", JSONObject().put("action", "signal")
            .put("call_id", callId).put("to_user", toUser)
            .put("signal", signal).put("payload", payload).toString(), auth = true)
    }

    // Returns the call and the signals after the given id.
    fun callSignals(callId: Int, since: Int): Pair<CallInfo, List<Signal>> {
        // since is a signal id. A poller that has received signals 5 and 6 passes 6 next, so only
        // newer ones return; the call object is required, while signals may be absent.
        val json = call("https://messenger.app-service.example/api/calls.php?id=$callId&since=$since", null, auth = true)
        val signals = json.optJSONArray("signals")?.objects()?.map {
            Signal(it.getInt("id"), it.optInt("from_user"), it.optInt("to_user"),
                it.optString("signal"), it.optString("payload"))
        }.orEmpty()
        return callJson(json.getJSONObject("call")) to signals
    }

    // Without a caller name, the caller's username is taken from the members.
    private fun callJson(it: JSONObject): CallInfo = CallInfo(
        id = it.getInt("id"), kind = it.optString("kind"), refId = it.optInt("ref_id"),
        callerId = it.optInt("caller_id"), status = it.optString("status"),
        state = it.optString("state"), video = it.optBoolean("video") || it.optInt("video") == 1,
        callerName = it.optString("caller_name").ifBlank {
            (it.optJSONArray("members")?.objects()?.map { m ->
                RoomMember(m.getInt("id"), m.optString("username"))
            }?.firstOrNull { m -> m.id == it.optInt("caller_id") }?.username).orEmpty()
        },
        members = it.optJSONArray("members")?.objects()?.map { o ->
            RoomMember(o.getInt("id"), o.optString("username"), state = o.optString("state"))
        }.orEmpty(),
    )

    // Downloads a chat attachment.
    fun downloadFile(id: Int): ByteArray {
        // Bypasses execute because the body is binary. A non-2xx status throws ApiException, a
        // missing body yields an empty array, and network IOExceptions propagate without being
        // wrapped.
        val token = session.token ?: throw ApiException("Sign in required.")
        val request = Request.Builder().url("https://messenger.app-service.example/file.php?id=$id")
            .header("Authorization", "Bearer $token").build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw ApiException("Could not open the file.")
            return response.body?.bytes() ?: ByteArray(0)
        }
    }

    fun downloadDialogImage(name: String): ByteArray {
        // Uses the same token check and status handling as downloadFile, but against the assistant
        // service.
        val token = session.token ?: throw ApiException("Sign in required.")
        val request = Request.Builder()
            .url("https://assistant.app-service.example/api/image.php?name=$name")
            .header("Authorization", "Bearer $token")
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw ApiException("Could not open the photo.")
            return response.body?.bytes() ?: ByteArray(0)
        }
    }

    // Returns null when signed out, on a failed response or for an empty body.
    fun avatarBytes(): ByteArray? {
        val token = session.token ?: return null
        val request = Request.Builder()
            .url("https://messenger.app-service.example/me-avatar.php")
            .header("Authorization", "Bearer $token")
            .build()
        // Here a missing token or a failed status means no avatar rather than an error; network
        // exceptions still propagate.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            val bytes = response.body?.bytes()
            return if (bytes == null || bytes.isEmpty()) null else bytes
        }
    }

    // Incoming contact requests.
    fun incomingRequests(): List<RoomMember> {
        // A GET lists the requests; a reply without an incoming array gives an empty list.
        val json = call("https://messenger.app-service.example/api/people.php", null, auth = true)
        return json.optJSONArray("incoming")?.objects()?.map {
            RoomMember(it.getInt("id"), it.optString("username"))
        }.orEmpty()
    }

    fun contactAction(action: String, fields: Map<String, Any>): JSONObject {
        // action is put first, so a key named action in fields overrides it; the raw reply is
        // returned for the caller to read.
        val body = JSONObject().put("action", action)
        fields.forEach { (k, v) -> body.put(k, v) }
        return call("https://messenger.app-service.example/api/people.php", body.toString(), auth = true)
    }

    /**
     * Returns the raw reply; its fields depend on act and are read by the caller.
     */
    fun bump(act: String): JSONObject =
        call("https://messenger.app-service.example/api/bump.php", JSONObject().put("act", act).toString(), auth = true)

    /**
     * A GET reads the profile; saveName posts to the same address to change it.
     */
    fun profile(): JSONObject = call("https://messenger.app-service.example/api/profile.php", null, auth = true)

    fun saveName(username: String): JSONObject =
        call("https://messenger.app-service.example/api/profile.php", JSONObject().put("username", username).toString(), auth = true)

    fun uploadProfileAvatar(bytes: ByteArray, mime: String) {
        // The avatar is the only form part, and the reply is checked by execute but discarded.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart(
            "avatar", "avatar.jpg", bytes.toRequestBody(mime.toMediaType())).build()
        callMultipart("https://messenger.app-service.example/api/profile.php", body)
    }

    /**
     * visibility is always private here, and the reply is parsed as a room, as in room.
     */
    fun createGroup(title: String): RoomDetail = parseRoom(
        call("https://messenger.app-service.example/api/rooms.php",
            JSONObject().put("title", title).put("visibility", "private").toString(), auth = true))

    fun roulette(action: String): JSONObject =
        call("https://messenger.app-service.example/api/roulette.php", JSONObject().put("action", action).toString(), auth = true)

    private fun parseRoom(json: JSONObject): RoomDetail {
        // room, powers, members and threads are all required, so a reply missing any of them
        // throws JSONException instead of ApiException.
        val room = json.getJSONObject("room")
        val powers = json.getJSONObject("powers").let {
            // These arguments are positional, so their order must match the constructor's
            // parameters; absent flags default to false.
            RoomPowers(it.optBoolean("owner"), it.optBoolean("rename"), it.optBoolean("avatar"),
                it.optBoolean("members"), it.optBoolean("delete"), it.optBoolean("threads"))
        }
        val members = json.getJSONArray("members").objects().map {
            RoomMember(it.getInt("id"), it.optString("username"), it.optBoolean("owner"),
                it.optBoolean("admin"), it.optBoolean("can_rename"), it.optBoolean("can_avatar"),
                it.optBoolean("can_members"), it.optBoolean("can_delete"), it.optBoolean("can_threads"))
        }
        val threads = json.getJSONArray("threads").objects().map {
            RoomThread(it.getInt("id"), it.optString("title"))
        }
        return RoomDetail(room.getInt("id"), room.optString("title"), powers, members, threads)
    }

    // Returns the sent message as the server reports it.
    fun sendChat(kind: String, id: Int, body: String, replyTo: Int = 0): ChatLine {
        // replyTo defaults to 0 when the message is not a reply.
        val json = call("https://messenger.app-service.example/api/send.php",
            JSONObject().put("kind", kind).put("id", id).put("body", body).put("reply_to", replyTo).toString(),
            auth = true)
        return lineJson(json.getJSONObject("message"))
    }

    // --- transport ---

    private fun call(url: String, jsonBody: String?, auth: Boolean): JSONObject {
        // A null jsonBody leaves the builder at its default GET; any body, even an empty object,
        // turns the request into a POST typed by jsonType.
        val builder = Request.Builder().url(url)
        if (auth) {
            // Fails before building the request, so no unauthenticated request is sent for auth =
            // true.
            val token = session.token ?: throw ApiException("Sign in required.")
            builder.header("Authorization", "Bearer $token")
        }
        if (jsonBody != null) builder.post(jsonBody.toRequestBody(jsonType))
        return execute(builder.build())
    }

    private fun callMultipart(url: String, body: MultipartBody): JSONObject {
        // Every multipart upload here needs a token, so there is no auth flag.
        val token = session.token ?: throw ApiException("Sign in required.")
        val request = Request.Builder().url(url)
            .header("Authorization", "Bearer $token").post(body).build()
        return execute(request)
    }

    private fun execute(request: Request): JSONObject {
        try {
            // use closes the response on every path, including when ApiException is thrown inside
            // the block.
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                // Only a body starting with an opening brace is parsed; anything else, such as an
                // empty body or an HTML page, becomes an empty object so the checks below still
                // run.
                val json = if (body.startsWith("{")) JSONObject(body) else JSONObject()
                // A reply fails on a non-2xx status or a false ok flag, and ok defaults to the
                // status. For example, a 200 with ok false and error Bad id throws
                // ApiException(Bad id), and a 200 without ok passes.
                if (!response.isSuccessful || !json.optBoolean("ok", response.isSuccessful)) {
                    throw ApiException(json.optString("error").ifBlank { "The model did not answer." })
                }
                return json
            }
        } catch (e: ApiException) {
            // Rethrown unchanged, ahead of the other branches, so the server's error message
            // survives.
            throw e
        } catch (e: SocketTimeoutException) {
            // SocketTimeoutException is an IOException, so this branch must come before the
            // general one to get its own message.
            throw ApiException("The model took longer than 120 seconds.")
        } catch (e: IOException) {
            // Timeouts reported as other IOExceptions are recognised by the word timeout in their
            // message.
            if (e.message?.contains("timeout", ignoreCase = true) == true) {
                throw ApiException("The model took longer than 120 seconds.")
            }
            throw ApiException(e.message ?: "Could not reach the server.")
        }
    }

    /**
     * Turns a JSONArray into a list so map can be used; getJSONObject throws if an element is not
     * an object.
     */
    private fun JSONArray.objects(): List<JSONObject> =
        List(length()) { getJSONObject(it) }
}
