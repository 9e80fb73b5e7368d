package app.tunnel;

import kotlin.jvm.internal.Intrinsics;

import util.HashUtils;

public final class PendingCode {
   public final String code;
   public final long counter;
   public final String portal;
   public final String token;

   /**
    * counter comes first here, ahead of code, unlike the field order.
    */
   public PendingCode(long counter, String code, String portal, String token) {
      super();
      this.code = code;
      this.counter = counter;
      this.portal = portal;
      this.token = token;
   }

   /**
    * Compares all four fields, the same ones hashCode uses, so the two stay consistent.
    */
   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof PendingCode)) {
         return false;
      } else {
         PendingCode that = (PendingCode)other;
         if (!Intrinsics.areEqual(this.code, that.code)) {
            return false;
         } else if (this.counter != that.counter) {
            return false;
         } else if (!Intrinsics.areEqual(this.portal, that.portal)) {
            return false;
         } else {
            return Intrinsics.areEqual(this.token, that.token);
         }
      }
   }

   @Override
   public int hashCode() {
      // code, portal and token are dereferenced here, so they must be non-null for hashing.
      return this.token.hashCode() + HashUtils.mixHash(this.portal, (Long.hashCode(this.counter) + this.code.hashCode() * 31) * 31, 31);
   }

   @Override
   public String toString() {
      return "Pending(code=" + this.code + ", counter=" + this.counter + ", portal=" + this.portal + ", token=" + this.token + ")";
   }
}
