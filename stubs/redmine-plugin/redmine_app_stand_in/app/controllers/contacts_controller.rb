# Stand-in (stubs/): GET contacts/{id}.json and POST contacts.json ({"contact": {...}}, the shape served).
class ContactsController < ApplicationController
  accept_api_auth :show, :create
  before_action :require_login

  def show
    contact = Contact.find_by(id: params[:id])
    contact ? render(json: {contact: contact.to_api}) : render_404
  end

  def create
    attributes = params.require(:contact).permit(:first_name, :middle_name, :last_name, :company, :is_company,
                                                 :job_title, :website, phones: [:number], emails: [:address])
    contact = Contact.new(attributes.except(:phones, :emails))
    contact.phones = Array(attributes[:phones]).map {|phone| phone[:number]}
    contact.emails = Array(attributes[:emails]).map {|email| email[:address]}
    contact.save ? render(json: {contact: contact.to_api}, status: :created) : render_validation_errors(contact)
  end
end
