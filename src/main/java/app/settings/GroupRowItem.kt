/*
 * A value type for a category row holding the category id, its display name and whether it is
 * already in the group. Equality, hashing and the text form all cover these three fields.
 */
package app.settings

class GroupRowItem(val categoryId: String, val displayName: String, val alreadyIn: Boolean) {
  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true;
    }
    if (!(other is GroupRowItem)) {
      return false;
    }
    val item = other;
    if (item.categoryId != this.categoryId) {
      return false;
    }
    if (item.displayName != this.displayName) {
      return false;
    }
    return item.alreadyIn == this.alreadyIn;
  }
  
  override fun hashCode(): Int {
    var result = this.categoryId.hashCode();
    result = 31 * result + this.displayName.hashCode();
    // The boolean adds 1231 or 1237, the same values Boolean.hashCode uses, so equal items hash
    // alike.
    return 31 * result + if (this.alreadyIn) 1231 else 1237;
  }
  
  override fun toString(): String {
    val sb = StringBuilder();
    sb.append("GroupRowItem(");
    sb.append("categoryId=");
    sb.append(this.categoryId);
    sb.append(", displayName=");
    sb.append(this.displayName);
    sb.append(", alreadyIn=");
    sb.append(this.alreadyIn);
    sb.append(")");
    return sb.toString();
  }
}
