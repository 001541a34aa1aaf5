package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication, which is not served here: Login only declares a field of it.
 */
public class FirebaseAuth {
}
