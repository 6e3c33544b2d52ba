package com.obbetro.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.obbetro.app.squareJpeg
import com.obbetro.shared.J
import com.obbetro.shared.long_
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.IOException

// Kid sign-in: sets or removes the username/password a kid signs in with.
@Composable
fun KidLoginDialog(c: Ctx, m: Map<String, Any?>, onDismiss: () -> Unit) {
    // Both fields start empty every time the dialog opens, so existing credentials are never
    // prefilled.
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Kid sign-in") },
        text = {
            Column {
                OutlinedTextField(user, { user = it }, label = { Text("Username") }, singleLine = true)
                OutlinedTextField(pass, { pass = it }, label = { Text("Password") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
            }
        },
        confirmButton = {
            TextButton(onClick = {
                c.act {
                    // The dialog closes and the toast shows only after this write returns; a refusal
                    // shows as a message and leaves it open. A blank username or password is sent as typed.
                    c.w("PUT", "/api/users/${m["id"]}/kid-login", J.obj("username" to user, "password" to pass))
                    onDismiss()
                    c.note("Kid sign-in updated")
                }
            }) { Text("Save") }
        },
        dismissButton = {
            TextButton(onClick = {
                c.act {
                    c.w("DELETE", "/api/users/${m["id"]}/kid-login")
                    onDismiss()
                    c.note("Kid sign-in removed")
                }
            }) { Text("Remove") }
        },
    )
}

// Kid photo: saves a picked bitmap as a square JPEG or removes the current photo.
@Composable
fun KidPhotoDialog(c: Ctx, m: Map<String, Any?>, picked: Bitmap?, onSave: (String) -> Unit, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()

    // JPEG encoding runs off the main thread; the encoded photo goes to [onSave].
    fun save(bmp: Bitmap) {
        scope.launch {
            // Encoding runs on the Default dispatcher, and onSave then runs back on the scope's
            // own dispatcher.
            val b64 = withContext(Dispatchers.Default) { squareJpeg(bmp) }
            onSave(b64)
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Kid photo") },
        confirmButton = {
            TextButton(onClick = { picked?.let { save(it) } }, enabled = picked != null) { Text("Save") }
        },
        dismissButton = {
            TextButton(onClick = {
                c.act {
                    c.w("DELETE", "/api/users/${m["id"]}/photo")
                    onDismiss()
                    c.note("Photo removed")
                }
            }) { Text("Remove photo") }
        },
    )
}

// A member's photo once it has loaded, else their initial on their colour.
@Composable
fun KidAvatar(c: Ctx, m: Map<String, Any?>, size: Int = 28) {
    val photo = rememberPhoto(c, long_(m["id"]))
    if (photo != null) Image(photo, m["display_name"]?.toString(), Modifier.size(size.dp).clip(CircleShape), contentScale = ContentScale.Crop)
    else MiniAvatar(m, size)
}

// Loads a user's photo; null while loading or when there is none.
@Composable
fun rememberPhoto(c: Ctx, id: Long?): ImageBitmap? {
    // Keyed on id, so switching users resets to null instead of briefly showing the previous
    // photo.
    var photo by remember(id) { mutableStateOf<ImageBitmap?>(null) }
    // A change of id cancels the running load and starts a new one.
    LaunchedEffect(id) {
        photo = try { withContext(Dispatchers.IO) {
            c.app.api.http.newCall(
                c.app.api.headers(Request.Builder().url(c.app.api.base + "/api/users/" + id + "/photo")).build()
            ).execute().use { r ->
                if (r.isSuccessful) {
                    // decodeByteArray returns null for bytes that are not a decodable image, so a
                    // bad body also yields null.
                    r.body?.bytes()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.asImageBitmap()
                } else {
                    // Any non-2xx response yields null.
                    null
                }
            }
        } } catch (e: IOException) { null }
    }
    return photo
}
