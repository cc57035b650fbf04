package com.ixrevex.app

import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.gotrue.Auth
import io.github.jan.supabase.gotrue.FlowType

/**
 * The app's one Supabase client. Its URL and anon key are settings (the system properties
 * ixrevex.supabase.url and ixrevex.supabase.key), so runs and tests point it at the auth server on
 * this machine. Sign-in links come back to LoginActivity through ixrevex://login-callback.
 */
object SupabaseClient {
    val client = createSupabaseClient(
        supabaseUrl = System.getProperty("ixrevex.supabase.url", "https://auth.photo-backend.example"),
        supabaseKey = System.getProperty("ixrevex.supabase.key", "anon-key")
    ) {
        install(Auth) {
            scheme = "ixrevex"
            host = "login-callback"
            flowType = FlowType.IMPLICIT
        }
    }
}
