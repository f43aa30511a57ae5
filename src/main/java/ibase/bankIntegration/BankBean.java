package ibase.bankIntegration;

/**
 * Holds the bank's PAY_INT_SERVICE between BankIntegration.isIntegrated and executeSystemEvent.
 */
public class BankBean {
	private String payInitService = "";

	public void setPayInitService(String payInitService) {
		this.payInitService = payInitService;
	}

	public String getPayInitService() {
		return payInitService;
	}
}
