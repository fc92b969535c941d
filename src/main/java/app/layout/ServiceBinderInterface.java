package app.layout;

import android.os.IInterface;

public interface ServiceBinderInterface extends IInterface {}
