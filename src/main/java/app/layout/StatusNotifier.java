/*
 * Insets builder that converts the type mask and insets to platform form and passes them to
 * InsetsApi.setInsets on platformBuilder.
 */
package app.layout;

public final class StatusNotifier extends InsetsBuilderBase {

	public StatusNotifier() {
	}

	@Override
	public void setInsets(int typeMask, EdgeInsets typeInsets) {
		InsetsApi.setInsets(platformBuilder, InsetTypes.toPlatformType(typeMask), typeInsets.toPlatform());
	}

	public StatusNotifier(CompatInsets insets) {
		super(insets);
	}

}
