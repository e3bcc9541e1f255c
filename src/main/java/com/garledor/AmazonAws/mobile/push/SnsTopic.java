/*
 * Holds one SNS topic ARN, a display name taken from it, and a subscription ARN that package code
 * can change later; isSubscribed reflects that ARN.
 */
package com.garledor.AmazonAws.mobile.push;

public final class SnsTopic {
	private final String topicArn;
	private final String displayName;
	private String subscriptionArn;

	public SnsTopic(String topicArn, String subscriptionArn) {
		this.topicArn = topicArn;
		this.subscriptionArn = subscriptionArn;
		// The name is the text after the last colon, so "a:b:news" gives "news"; an ARN without a
		// colon gives the whole string, since -1 + 1 is 0.
		this.displayName = topicArn.substring(topicArn.lastIndexOf(':') + 1);
	}

	public String getTopicArn() {
		return topicArn;
	}

	public String getDisplayName() {
		return displayName;
	}

	String getSubscriptionArn() {
		return subscriptionArn;
	}

	void setSubscriptionArn(String subscriptionArn) {
		this.subscriptionArn = subscriptionArn;
	}

	public boolean isSubscribed() {
		return subscriptionArn != null && !subscriptionArn.isEmpty();
	}

	@Override
	public String toString() {
		return displayName;
	}
}
