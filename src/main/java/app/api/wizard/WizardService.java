package app.api.wizard;

public interface WizardService {
}
