# Stand-in (stubs/): a CRM contact, a person or a company, stored as sent to contacts.json.
class Contact < ActiveRecord::Base
  serialize :phones, Array
  serialize :emails, Array
  validates_presence_of :first_name

  # A company's name is its first name; a person's is "first last".
  def to_s
    is_company? ? first_name.to_s : [first_name, last_name].reject(&:blank?).join(' ')
  end

  def to_api
    as_json(only: %w(id first_name middle_name last_name company is_company job_title website created_on updated_on)).
      merge('name' => to_s, 'phones' => phones.map {|number| {'number' => number}},
            'emails' => emails.map {|address| {'address' => address}})
  end
end
