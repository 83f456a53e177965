/*
 * Builds the Telecom side of an incoming push call. The call id is read from the request extras,
 * and a ringing, self-managed, mutable VoIP WikConnection is created. WikPush.onConnectionCreated
 * then decides whether Telecom receives that connection or a failed one with cause MISSED. When
 * Telecom cannot create the connection at all, WikPush is told through onConnectionFailed using
 * the same extras key.
 */
package xyz.elmetor.wik

import android.net.Uri
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log

// The ConnectionService: Telecom creates a WikConnection for each incoming push
// call, and WikPush decides whether it rings or is answered as failed.
class WikConnectionService : ConnectionService() {

    override fun onCreateIncomingConnection(
        account: PhoneAccountHandle?,
        request: ConnectionRequest?
    ): Connection {
        // When the request or its extras are missing, the id is an empty string, and that is still
        // used for the connection and its fallback address.
        val callId = request?.extras?.getString("xyz.elmetor.wik.push.CALL_ID") ?: ""
        val connection = WikConnection(callId)

        // A self-managed VoIP call that can be muted.
        connection.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED)
        connection.setConnectionCapabilities(Connection.CAPABILITY_MUTE)
        connection.setAudioModeIsVoip(true)

        // When the request has no address, a wik: URI built from the call id is used.
        connection.setAddress(
            request?.address ?: Uri.fromParts("wik", callId, null),
            TelecomManager.PRESENTATION_ALLOWED
        )
        connection.setCallerDisplayName(
            xyz.elmetor.wik.tr(xyz.elmetor.wik.R.string.push_call_placeholder),
            TelecomManager.PRESENTATION_ALLOWED
        )

        // The connection is marked ringing before WikPush sees it, so it is already ringing when
        // handed over.
        connection.setRinging()

        // When WikPush declines the call, the configured connection is not returned, and Telecom
        // receives only the failed connection.
        if (!WikPush.onConnectionCreated(this, connection)) {
            Log.i("WikPush", "telecom connection call=${callId.take(8)} answered as failed (MISSED)")
            return Connection.createFailedConnection(DisconnectCause(DisconnectCause.MISSED))
        }
        return connection
    }

    override fun onCreateIncomingConnectionFailed(
        account: PhoneAccountHandle?,
        request: ConnectionRequest?
    ) {
        WikPush.onConnectionFailed(this, request?.extras?.getString("xyz.elmetor.wik.push.CALL_ID") ?: "")
    }
}
