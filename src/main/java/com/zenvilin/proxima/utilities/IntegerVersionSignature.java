package com.zenvilin.proxima.utilities;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Signature Glide faite d'un entier : une autre valeur invalide l'image en cache (le numéro du
 * jour pour un rafraîchissement quotidien, l'heure courante pour toujours recharger).
 */
public class IntegerVersionSignature implements Key {

    private final int currentVersion;

    public IntegerVersionSignature(int currentVersion) {
        this.currentVersion = currentVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof IntegerVersionSignature) {
            IntegerVersionSignature other = (IntegerVersionSignature) o;
            return currentVersion == other.currentVersion;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return currentVersion;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest md) {
        md.update(ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).putInt(currentVersion).array());
    }
}
