// Framework types that the interfaces use, for aidl -p: Debian's aidl has no framework declarations.
parcelable android.os.Bundle;
