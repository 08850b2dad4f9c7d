package common;

/** The host side of pseudo alert dialogs (see com.lanvobex.widget.base.AlertDialogSupportImpl). */
public interface AlertDialogSupport {
}
